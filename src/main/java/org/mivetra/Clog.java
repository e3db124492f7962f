/*
 * Routes log messages to a single LDrv picked at class load and filters them before the driver
 * sees them. Each public logging method first rejects a null tag. It then drops the message and
 * returns -1 when its severity is below the shared level threshold. Unless ignoreIsLoggable is
 * set, it also drops the message when the driver's isLoggable refuses the tag cropped to 23
 * characters. Otherwise it returns whatever the driver call returns. The severity constants come
 * from the driver, and the threshold and ignore flag are static, so both apply to every caller.
 */
package org.mivetra;

import java.util.Iterator;
import java.util.ServiceLoader;

public final class Clog {

    /**
     * Must stay declared above the severity constants and level. Static fields initialize in
     * textual order, and those initializers call methods on this field, so moving it lower would
     * make them dereference null during class initialization.
     */
    static final LDrv log = getLInstance();

    /**
     * Takes the first provider ServiceLoader finds for LDrv and falls back to LStdDrv when none is
     * registered; any further providers are ignored.
     */
    private static LDrv getLInstance() {
        ServiceLoader<LDrv> loader = ServiceLoader.load(LDrv.class);
        Iterator<LDrv> iter = loader.iterator();
        return iter.hasNext() ? iter.next() : new LStdDrv();
    }

    private Clog() {
    }

    /**
     * Queried once from the driver at class initialization. The threshold checks compare these
     * numerically with level, treating a larger number as more severe. With a driver whose values
     * rise from VERBOSE to ASSERT, setLevel(WARN) drops VERBOSE, DEBUG and INFO calls.
     */
    public static final int VERBOSE = log.getVerboseLevel();
    public static final int DEBUG = log.getDebugLevel();
    public static final int INFO = log.getInfoLevel();
    public static final int WARN = log.getWarnLevel();
    public static final int ERROR = log.getErrorLevel();
    public static final int ASSERT = log.getAssertLevel();

    /**
     * When true, a message that passes the threshold skips the driver's isLoggable query entirely.
     * It is volatile so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean ignoreIsLoggable = false;
    /**
     * Starts at VERBOSE so the threshold alone drops nothing. Must follow VERBOSE in the source
     * for the same initialization-order reason as log.
     */
    private static volatile int level = VERBOSE;

    public static int v(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        // Short-circuit order matters: when the threshold rejects the call, the driver's
        // isLoggable is never invoked. Only the tag handed to isLoggable is cropped; the full tag
        // still reaches log.v.
        if (VERBOSE < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), VERBOSE))) return -1;
        return log.v(tag, msg);
    }

    public static int v(String tag, String msg, String msg2, String... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (VERBOSE < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), VERBOSE))) return -1;
        // Joins msg, msg2 and the extra strings with no separator, and only after the filter has
        // passed, so dropped calls pay no concatenation. A null msg makes the StringBuilder
        // constructor throw NullPointerException, while a null msg2 or extra element is appended
        // as the text null.
        StringBuilder sb = new StringBuilder(msg);
        sb.append(msg2);
        for (String s: msgx) {
            sb.append(s);
        }
        return log.v(tag, sb.toString());
    }

    public static int va(String tag, Object... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (VERBOSE < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), VERBOSE))) return -1;
        StringBuilder sb = new StringBuilder();
        // Appends each argument's string form with no separator and skips null elements. For
        // example, va(tag, "x=", 5, null, "!") logs x=5!, and an empty argument list logs an empty
        // string.
        for (Object s: msgx) {
            if (s != null) sb.append(s);
        }
        return log.v(tag, sb.toString());
    }

    public static int v(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (VERBOSE < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), VERBOSE))) return -1;
        // The message is the throwable's getLocalizedMessage, which may be null. A null th throws
        // NullPointerException here instead of reaching the driver.
        return log.v(tag, th.getLocalizedMessage(), th);
    }

    public static int v(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (VERBOSE < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), VERBOSE))) return -1;
        return log.v(tag, msg, th);
    }

    public static int d(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (DEBUG < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), DEBUG))) return -1;
        return log.d(tag, msg);
    }

    public static int d(String tag, String msg, String msg2, String... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (DEBUG < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), DEBUG))) return -1;
        StringBuilder sb = new StringBuilder(msg);
        sb.append(msg2);
        for (String s: msgx) {
            sb.append(s);
        }
        // Goes back through d(tag, msg), so the threshold and isLoggable checks run a second time
        // before the driver is reached; the other multi-string variants call the driver directly.
        return d(tag, sb.toString());
    }

    public static int da(String tag, Object... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (DEBUG < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), DEBUG))) return -1;
        StringBuilder sb = new StringBuilder();
        for (Object s: msgx) {
            if (s != null) {
                sb.append(s);
            }
        }
        return log.d(tag, sb.toString());
    }


    public static int d(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (DEBUG < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), DEBUG))) return -1;
        return log.d(tag, th.getLocalizedMessage(), th);
    }

    public static int d(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (DEBUG < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), DEBUG))) return -1;
        return log.d(tag, msg, th);
    }


    public static int i(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (INFO < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), INFO))) return -1;
        return log.i(tag, msg);
    }

    public static int i(String tag, String msg, String msg2, String... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (INFO < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), INFO))) return -1;
        StringBuilder sb = new StringBuilder(msg);
        sb.append(msg2);
        for (String s: msgx) {
            sb.append(s);
        }
        return log.i(tag, sb.toString());
    }

    public static int ia(String tag, Object... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (INFO < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), INFO))) return -1;
        StringBuilder sb = new StringBuilder();
        for (Object s: msgx) {
            if (s != null) {
                sb.append(s);
            }
        }
        // Re-enters the public i method and repeats the filter, whereas va, da, wa and ea call the
        // driver directly.
        return Clog.i(tag, sb.toString());
    }


    public static int i(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (INFO < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), INFO))) return -1;
        return log.i(tag, th.getLocalizedMessage(), th);
    }

    public static int i(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (INFO < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), INFO))) return -1;
        return log.i(tag, msg, th);
    }


    public static int w(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (WARN < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), WARN))) return -1;
        return log.w(tag, msg);
    }

    public static int w(String tag, String msg, String msg2, String... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (WARN < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), WARN))) return -1;
        StringBuilder sb = new StringBuilder(msg);
        sb.append(msg2);
        for (String s: msgx) {
            sb.append(s);
        }
        return log.w(tag, sb.toString());
    }

    public static int wa(String tag, Object... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (WARN < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), WARN))) return -1;
        StringBuilder sb = new StringBuilder();
        for (Object s: msgx) {
            if (s != null) {
                sb.append(s);
            }
        }
        return log.w(tag, sb.toString());
    }


    public static int w(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (WARN < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), WARN))) return -1;
        return log.w(tag, msg, th);
    }

    public static int w(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (WARN < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), WARN))) return -1;
        return log.w(tag, th.getLocalizedMessage(), th);
    }


    public static int e(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ERROR < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ERROR))) return -1;
        return log.e(tag, msg);
    }

    public static int e(String tag, String msg, String msg2, String... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ERROR < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ERROR))) return -1;
        StringBuilder sb = new StringBuilder(msg);
        sb.append(msg2);
        for (String s: msgx) {
            sb.append(s);
        }
        return log.e(tag, sb.toString());
    }

    public static int ea(String tag, Object... msgx) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ERROR < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ERROR))) return -1;
        StringBuilder sb = new StringBuilder();
        for (Object s: msgx) {
            if (s != null) {
                sb.append(s);
            }
        }
        return log.e(tag, sb.toString());
    }

    public static int e(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ERROR < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ERROR))) return -1;
        return log.e(tag, th.getLocalizedMessage(), th);
    }

    public static int e(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ERROR < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ERROR))) return -1;
        return log.e(tag, msg, th);
    }

    public static int wtf(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ASSERT < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ASSERT))) return -1;
        return log.wtf(tag, msg);
    }

    public static int wtfStack(String tag, String msg) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ASSERT < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ASSERT))) return -1;
        // A fresh Exception carrying msg is passed, so the driver receives a stack trace of this
        // call site even though the caller supplied no throwable.
        return log.wtf(tag, msg, new Exception(msg));
    }

    public static int wtf(String tag, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ASSERT < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ASSERT))) return -1;
        return log.wtf(tag, th.getLocalizedMessage(), th);
    }

    public static int wtf(String tag, String msg, Throwable th) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (ASSERT < level || (!ignoreIsLoggable && !log.isLoggable(crop(tag), ASSERT))) return -1;
        return log.wtf(tag, msg, th);
    }

    /**
     * Unlike the logging methods, this consults the driver whenever the threshold passes,
     * regardless of ignoreIsLoggable. The parameter shadows the field, hence Clog.level for the
     * threshold.
     */
    public static boolean isLoggable(String tag, int level) {
        if (tag == null) throw new IllegalArgumentException("Tag is null");
        if (level < Clog.level) return false;
        return log.isLoggable(crop(tag), level);
    }

    /**
     * Tags of 23 characters or more are cut to their first 23, so a 30-character tag keeps
     * characters 0 to 22. Only the isLoggable checks see the cropped tag.
     */
    private static String crop(String tag) {
        return tag.length() >= 23 ? tag.substring(0, 23) : tag;
    }

    public static int getLevel() {
        return Clog.level;
    }

    /**
     * No range check: any int is accepted and compared directly against each call's severity,
     * taking effect for later calls on every thread.
     */
    public static void setLevel(int level) {
        Clog.level = level;
    }

    public static boolean isIgnoreIsLoggable() {
        return ignoreIsLoggable;
    }

    /**
     * Setting true makes the logging methods rely on the level threshold alone; isLoggable(String,
     * int) is unaffected.
     */
    public static void setIgnoreIsLoggable(boolean ignoreIsLoggable) {
        Clog.ignoreIsLoggable = ignoreIsLoggable;
    }

}

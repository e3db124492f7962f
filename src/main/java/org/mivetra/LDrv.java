/*
 * Defines the backend that Clog loads through ServiceLoader. It supplies the numeric value for
 * each severity and answers per-tag isLoggable queries, which Clog sends with tags cropped to 23
 * characters. It writes messages with or without a throwable and returns an int that Clog passes
 * back to callers.
 */
package org.mivetra;

public interface LDrv {

    public boolean isLoggable(String tag, int level);

    public int getVerboseLevel();
    public int v(String tag, String msg);
    public int v(String tag, String msg, Throwable th);

    public int getDebugLevel();
    public int d(String tag, String msg);
    public int d(String tag, String msg, Throwable th);

    public int getInfoLevel();
    public int i(String tag, String msg);
    public int i(String tag, String msg, Throwable th);

    public int getWarnLevel();
    public int w(String tag, String msg);
    public int w(String tag, String msg, Throwable th);

    public int getErrorLevel();
    public int e(String tag, String msg);
    public int e(String tag, String msg, Throwable th);

    public int getAssertLevel();
    public int wtf(String tag, String msg);
    public int wtf(String tag, String msg, Throwable th);
}

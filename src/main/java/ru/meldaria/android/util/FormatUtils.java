package ru.meldaria.android.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Formatting utilities.
 * 
 */
public final class FormatUtils {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF"
            .toCharArray();

    /**
     * Strips whitespace runs, hyphens and parentheses but keeps a plus sign and digits, so "+1
     * (23) 4-5" becomes "+12345". A null phone throws NullPointerException.
     */
    public static String removePhoneFormatting(String phone) {
        return phone.replaceAll("\\s+|\\-|\\(|\\)", "");
    }

    /**
     * Formats date according to pattern. Formats are cached per pattern.
     * 
     * @param pattern
     *            Format pattern.
     * @param dateToFormat
     *            Date value for formatting.
     * @return Formatted date and time.
     */
    public static String formatDate(String pattern, Date dateToFormat) {
        // The map is created lazily on first use. A miss below is resolved under the class lock,
        // so each pattern is built once and then reused.
        if (null == formatCache) {
            initFormatCache();
        }
        DateFormat dateFormat = formatCache.get(pattern);
        if (null == dateFormat) {
            dateFormat = getDateFormat(formatCache, pattern);
        }
        // A SimpleDateFormat is not thread-safe, so callers of one pattern take turns.
        synchronized (dateFormat) {
            return dateFormat.format(dateToFormat);
        }
    }

    private static Map<String, DateFormat> formatCache;

    /**
     * Looks the pattern up again under the lock, so two threads that both missed store only one
     * format per pattern.
     */
    private static synchronized DateFormat getDateFormat(
            Map<String, DateFormat> cache, String pattern) {
        DateFormat df = cache.get(pattern);
        if (null == df) {
            df = new SimpleDateFormat(pattern);
            cache.put(pattern, df);
        }
        return df;
    }

    /**
     * Checks again under the lock so only one map is ever created.
     */
    private static synchronized void initFormatCache() {
        if (null == formatCache) {
            formatCache = new ConcurrentHashMap<String, DateFormat>();
        }
    }

    /**
     * Returns android log tag as a formatted class name.
     * 
     * @param classNeedsLogging
     *            Class needs logging.
     * @return Formatted log tag.
     */
    public static String logTag(Class<?> classNeedsLogging) {
        // A class named FormatUtils gives "ru.meldaria:FormatUtils". An anonymous class has an
        // empty simple name and gives "ru.meldaria:".
        StringBuilder tag = new StringBuilder("ru.meldaria");
        tag.append(':').append(classNeedsLogging.getSimpleName());
        return tag.toString();
    }

    /**
     * Formats stack trace as a string.
     * 
     * @param throwable
     *            Throwable information to print stack trace from.
     * @return Stack trace as a formatted string.
     */
    public static String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream bufferPrint = new PrintStream(buffer);
        throwable.printStackTrace(bufferPrint);
        // Closing flushes the print stream into the buffer before it is read. The bytes are
        // decoded with the platform default charset.
        bufferPrint.close();
        return buffer.toString();
    }

    /**
     * Formats time elapsed since the given moment into HH:mm represenation.
     * 
     * @param millis
     *            Start moment in milliseconds.
     * @return Formatted string representation in format HH:mm.
     */
    public static CharSequence formatElapsed(long millis) {
        // Hours are not wrapped at 24 and seconds are dropped, so 25 h 1 min 59 s elapsed gives
        // "25:01". A moment in the future makes the parts zero or negative.
        long elapsed = System.currentTimeMillis() - millis;
        int hours = (int) (elapsed / TimeUnit.HOURS.toMillis(1));
        int minutes = (int) ((elapsed % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES
                .toMillis(1));
        return String.format("%02d:%02d", hours, minutes);
    }
    

    public static String formatByteSize(long size) {
    	//formats up to petabytes
    	//and sets infinity for larger sizes
    	
    	String formattedSize;
    	
    	// Each step divides by 1024 and drops the remainder, so 1536 gives "1K" and 1048575 gives
    	// "1023K". Negative sizes end here as "<size> bytes".
    	if(size < 1024) {
        	formattedSize = size + " bytes";
        	return formattedSize;
    	}
    	
    	long canBeK = (size / 1024);
    	if (canBeK < 1024) {
    		formattedSize = canBeK + "K";
    		return formattedSize;
    	}    	
    	
    	long canBeM = (canBeK / 1024);
    	if (canBeM < 1024) {
    		formattedSize = canBeM + "M";
    		return formattedSize;
    	}
    	
    	long canBeG = (canBeM / 1024);
    	if (canBeG < 1024) {
    		formattedSize = canBeG + "G";
    		return formattedSize;
    	}

    	long canBeT = (canBeG / 1024);
    	if (canBeT < 1024) {
    		formattedSize = canBeT + "T";
    		return formattedSize;
    	}    	
    	
    	long canBePt = (canBeT / 1024);
    	if (canBePt < 1024) {
    		formattedSize = canBePt + "P";
    		return formattedSize;
    	}
    	
    	// Reached from 1024^6 bytes upward, which includes Long.MAX_VALUE (about 8191 P).
    	formattedSize = "infinity";
    	return formattedSize;
    }

	/**
	 * Formats the time left until the given moment as minutes and seconds,
	 * with a leading minus once the moment has passed. For example, 3910
	 * seconds left will return 65:10.
	 * 
	 * @param millis
	 *            Target moment in milliseconds.
	 * @return Formatted minutes and seconds left.
	 */
    public static CharSequence formatCountdown(long millis) {
        long diff = millis - System.currentTimeMillis();
        boolean negativeValue = diff < 0;
        // The sign is removed so that the division and modulo below give non-negative parts. It
        // comes back only as the leading '-'. Half a second overdue gives "-00:00".
        if (negativeValue) {
            diff = -diff;
        }
        int minutes = (int) (diff / TimeUnit.MINUTES.toMillis(1));
        int seconds = (int) ((diff % TimeUnit.MINUTES.toMillis(1)) / TimeUnit.SECONDS
                .toMillis(1));
        // This is only the initial capacity. Minutes are not wrapped at 60 and may need more
        // digits.
        StringBuilder buffer = new StringBuilder(negativeValue ? 6 : 5);
        if (negativeValue) {
            buffer.append('-');
        }
        if (minutes < 10) {
            buffer.append('0');
        }
        buffer.append(minutes).append(':');
        if (seconds < 10) {
            buffer.append('0');
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    /**
     * Returns current stack trace as a string with first 3 elements cut off.
     * 
     * @return Stack trace without first 3 elements.
     */
    public static String currentStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread()
                .getStackTrace();
        // No line break follows the date, so the first frame starts on the same line.
        StringBuilder stack = new StringBuilder(new Date().toString());
        // Index 3 onward drops the first three frames. If there are fewer than four frames, only
        // the date is returned.
        for (int i = 3; i < stackTrace.length; ++i) {
            stack.append("\tat " + stackTrace[i]).append('\n');
        }
        return stack.toString();
    }
    
    public static String replaceSemicolons(String s) {
    	if (s == null) {
    		return "";
    	}
    	return s.replace(';', ',');
	}

}

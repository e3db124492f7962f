/*
 * Lists the history periods and maps a stored ordinal back to its constant.
 */
package ru.meldaria.android.app.history;

public enum EventPeriod {
    TODAY,
    SLEEP,
    PREV_SLEEP,
    YESTERDAY,
    DATE_RANGE;

    /**
     * Throws IllegalArgumentException for any ordinal outside 0 to values().length - 1; for
     * example, 5 is rejected because there are five constants.
     */
    public static EventPeriod ofOrdinal(int ord) {
        if (ord < 0) {
            throw new IllegalArgumentException();
        }
        final EventPeriod values[] = values();
        if (ord >= values.length) {
            throw new IllegalArgumentException();
        }
        return values[ord];
    }

}

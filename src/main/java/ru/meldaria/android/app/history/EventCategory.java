/*
 * Holds one history category: a title, an icon, a mutable timestamp and the ordinals of the
 * BabyEvent values it groups, stored as shorts.
 */
package ru.meldaria.android.app.history;

import android.graphics.drawable.Drawable;

import ru.meldaria.model.BabyEvent;

public final class EventCategory {

    private final String title;

    private final Drawable icon;

    /**
     * The constructor does not set this, so it stays zero until setTimestamp is called.
     */
    private long timestamp;

    private final short[] eventCodes;

    /**
     * Each event's ordinal is narrowed to a short in argument order. Duplicates are kept, and no
     * arguments give an empty array.
     */
    public EventCategory(Drawable icon, String title, BabyEvent... events) {
        this.eventCodes = new short[events.length];
        int i = 0;
        for (BabyEvent event : events) {
            this.eventCodes[i++] = (short) event.ordinal();
        }
        this.title = title;
        this.icon = icon;
    }

    public final String getTitle() {
        return title;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}

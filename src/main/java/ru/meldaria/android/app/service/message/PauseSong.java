/*
 * Message with only an action name and no payload; parse keeps any trailing bytes as data.
 */
package ru.meldaria.android.app.service.message;

public final class PauseSong extends Message2 {
    public PauseSong() {
        super("PauseSong", null);
    }
    protected PauseSong(byte[] data, int requestId) {
        super("PauseSong", data, requestId);
    }
}

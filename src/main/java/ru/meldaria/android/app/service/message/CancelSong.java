/*
 * Command with only an action name and no payload; parse keeps any bytes that follow the action as
 * data.
 */
package ru.meldaria.android.app.service.message;

public final class CancelSong extends Message2 {
    public CancelSong() {
        super("CancelSong", null);
    }
    protected CancelSong(byte[] data, int requestId) {
        super("CancelSong", data, requestId);
    }
}

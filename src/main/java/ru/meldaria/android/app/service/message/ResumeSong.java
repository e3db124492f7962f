/*
 * Command with only an action name and no payload; parse keeps any trailing bytes as data.
 */
package ru.meldaria.android.app.service.message;

public final class ResumeSong extends Message2 {
    public ResumeSong() {
        super("ResumeSong", null);
    }
    protected ResumeSong(byte[] data, int requestId) {
        super("ResumeSong", data, requestId);
    }
}

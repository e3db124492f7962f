/*
 * Sent under the action name Ping2 with no payload. decode reads the array passed in, not the
 * stored payload, as UTF-8 text and returns null for null.
 */
package ru.meldaria.android.app.service.message;

import ru.meldaria.android.app.image.Encodings;

public final class Ping extends Message2 {
    public Ping() {
        super("Ping2", null);
    }
    
    protected Ping(byte[] data, int requestId) {
        super("Ping2", data, requestId);
    }
    @Override
    public final Object decode(byte[] data) {
        String message;
        if(data != null) {
            message = new String(data, Encodings.UTF8);
        } else {
            message = null;
        }
        return message;
    }
}

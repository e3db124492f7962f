/*
 * Message with only an action name and no payload; parse passes any trailing bytes to the
 * protected constructor.
 */
package ru.meldaria.android.app.service.message;

public final class GetEnableLight extends Message2 {
    public GetEnableLight() {
        super("GetEnableLight", null);
    }
    protected GetEnableLight(byte[] data, int requestId) {
        super("GetEnableLight", data, requestId);
    }
}

/*
 * Request with only an action name and no payload; the parsing constructor keeps any bytes that
 * follow the action.
 */
package ru.meldaria.android.app.service.message;

public final class RequestDeviceInfo extends Message2 {
    public RequestDeviceInfo() {
        super("RequestDeviceInfo", null);
    }
    
    protected RequestDeviceInfo(byte[] data, int requestId) {
        super("RequestDeviceInfo", data, requestId);
    }

}

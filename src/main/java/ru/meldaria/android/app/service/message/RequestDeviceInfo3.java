/*
 * Also sent with no payload; parse maps its distinct action name to this class and keeps any
 * trailing bytes.
 */
package ru.meldaria.android.app.service.message;

public final class RequestDeviceInfo3 extends Message2 {
    public RequestDeviceInfo3() {
        super("RequestDeviceInfo3", null);
    }
    
    protected RequestDeviceInfo3(byte[] data, int requestId) {
        super("RequestDeviceInfo3", data, requestId);
    }

}

/*
 * Same empty-payload shape as RequestDeviceInfo, but parse maps its own action name to this class.
 */
package ru.meldaria.android.app.service.message;

public final class RequestDeviceInfo2 extends Message2 {
    public RequestDeviceInfo2() {
        super("RequestDeviceInfo2", null);
    }
    
    protected RequestDeviceInfo2(byte[] data, int requestId) {
        super("RequestDeviceInfo2", data, requestId);
    }

}

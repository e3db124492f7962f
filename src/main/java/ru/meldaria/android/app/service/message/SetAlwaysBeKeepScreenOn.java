/*
 * Carries one flag byte, 1 for true and 0 for false. isKeepScreenOn treats any nonzero first byte
 * as true.
 */
package ru.meldaria.android.app.service.message;

public final class SetAlwaysBeKeepScreenOn extends Message2 {
    public SetAlwaysBeKeepScreenOn(boolean keep) {
        super("SetAlwaysBeKeepScreenOn", keep ? new byte[]{1} : new byte[]{0});
    }
    protected SetAlwaysBeKeepScreenOn(byte[] data, int requestId) {
        super("SetAlwaysBeKeepScreenOn", data, requestId);
    }
    public final boolean isKeepScreenOn() {
        return data[0] != 0;
    }
}

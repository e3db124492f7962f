/*
 * Carries the light flag as one byte. isLightEnabled returns true for any nonzero first byte.
 */
package ru.meldaria.android.app.service.message;

public final class SetEnableLight extends Message2 {
    public SetEnableLight(boolean enable) {
        super("SetEnableLight", enable ? new byte[]{1} : new byte[]{0});
    }
    protected SetEnableLight(byte[] data, int requestId) {
        super("SetEnableLight", data, requestId);
    }
    public final boolean isLightEnabled() {
        return data[0] != 0;
    }
}

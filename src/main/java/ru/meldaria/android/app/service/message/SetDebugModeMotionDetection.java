/*
 * Sends the debug flag as one byte, 1 or 0. isDebugMode reads only the first byte and treats any
 * nonzero value as enabled.
 */
package ru.meldaria.android.app.service.message;

public final class SetDebugModeMotionDetection extends Message2 {
    public SetDebugModeMotionDetection(boolean enable) {
        super("SetDebugModeMotionDetection", enable ? new byte[]{1} : new byte[]{0});
    }

    protected SetDebugModeMotionDetection(byte[] data, int requestId) {
        super("SetDebugModeMotionDetection", data, requestId);
    }

    public final boolean isDebugMode() {
        return data[0] != 0;
    }
}

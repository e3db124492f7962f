/*
 * Carries a signed noise delta as a 4-byte big-endian int; for example, -1 is sent as FF FF FF FF
 * and read back as -1.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

public final class SetNoiseDetectorSensitivityDelta extends Message2 {
    public SetNoiseDetectorSensitivityDelta(int sensitivityDelta) {
        super("SetNoiseDetectorSensitivityDelta", ByteBuffer.wrap(new byte[4]).putInt(sensitivityDelta).array());
    }

    protected SetNoiseDetectorSensitivityDelta(byte[] data, int requestId) {
        super("SetNoiseDetectorSensitivityDelta", data, requestId);
    }
    
    public final int getSensitivityDelta() {
        return ByteBuffer.wrap(data).getInt();
    }
}

/*
 * Carries a signed sensitivity delta as a 4-byte big-endian int, so negative values survive the
 * round trip; for example, -3 is written as FF FF FF FD.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

public final class SetCryDetectorSensitivityDelta extends Message2 {
    public SetCryDetectorSensitivityDelta(int sensitivityDelta) {
        super("SetCryDetectorSensitivityDelta", ByteBuffer.wrap(new byte[4]).putInt(sensitivityDelta).array());
    }

    protected SetCryDetectorSensitivityDelta(byte[] data, int requestId) {
        super("SetCryDetectorSensitivityDelta", data, requestId);
    }
    
    public final int getCrySensitivityDelta() {
        return ByteBuffer.wrap(data).getInt();
    }
}

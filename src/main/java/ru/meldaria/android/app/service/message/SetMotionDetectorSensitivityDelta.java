/*
 * Carries a signed motion delta as 4 big-endian bytes; for example, 5 goes out as 00 00 00 05 and
 * getMotionSensitivityDelta reads back 5.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

public final class SetMotionDetectorSensitivityDelta extends Message2 {
    public SetMotionDetectorSensitivityDelta(int motionDelta) {
        super("SetMotionDetectorSensitivityDelta", ByteBuffer.wrap(new byte[4]).putInt(motionDelta).array());
    }

    protected SetMotionDetectorSensitivityDelta(byte[] data, int requestId) {
        super("SetMotionDetectorSensitivityDelta", data, requestId);
    }
    
    public final int getMotionSensitivityDelta() {
        return ByteBuffer.wrap(data).getInt();
    }

}

/*
 * Carries a camera id as a 4-byte big-endian int, which getMotionCameraId returns as an unsigned
 * four-byte value.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class SetCameraForMotionDetection extends Message2 {
    public SetCameraForMotionDetection(int cameraId) {
        super("SetCameraForMotionDetection", ByteBuffer.wrap(new byte[4]).putInt(cameraId).array());
    }

    protected SetCameraForMotionDetection(byte[] data, int requestId) {
        super("SetCameraForMotionDetection", data, requestId);
    }

    public final UnsignedIntegerFourBytes getMotionCameraId() {
        // Reads the first four payload bytes; a shorter payload throws BufferUnderflowException.
        long cameraId = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(cameraId);
    }
}

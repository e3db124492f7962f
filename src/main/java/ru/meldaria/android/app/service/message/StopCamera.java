/*
 * Carries a camera id as a 4-byte big-endian int. getCameraId reads the first four bytes and
 * returns them as an unsigned four-byte value.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class StopCamera extends Message2 {
    public StopCamera(int cameraId) {
        super("StopCamera", ByteBuffer.wrap(new byte[4]).putInt(cameraId).array());
    }

    protected StopCamera(byte[] data, int requestId) {
        super("StopCamera", data, requestId);
    }

    public final UnsignedIntegerFourBytes getCameraId() {
        long id = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(id);
    }
}

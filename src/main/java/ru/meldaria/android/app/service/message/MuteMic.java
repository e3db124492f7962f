/*
 * Carries one mic id as a 4-byte big-endian int, which is read back as an unsigned four-byte
 * value.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class MuteMic extends Message2 {
    public MuteMic(int micId) {
        super("MuteMic", ByteBuffer.wrap(new byte[4]).putInt(micId).array());
    }

    protected MuteMic(byte[] data, int requestId) {
        super("MuteMic", data, requestId);
    }

    /**
     * Returns the mic id as an unsigned four-byte value.
     */
    public final UnsignedIntegerFourBytes getMicId() {
        // Reads only the first four bytes; a shorter payload throws BufferUnderflowException.
        long micId = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(micId);
    }
}

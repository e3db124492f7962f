/*
 * Carries a repeat mode as a 4-byte big-endian int. getRepeatMode reads the first four bytes back
 * as an unsigned four-byte value.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class SongRepeatMode extends Message2 {
    public SongRepeatMode(int mode) {
        super("SongRepeatMode", ByteBuffer.wrap(new byte[4]).putInt(mode).array());
    }

    protected SongRepeatMode(byte[] data, int requestId) {
        super("SongRepeatMode", data, requestId);
    }

    public final UnsignedIntegerFourBytes getRepeatMode() {
        long repeatMode = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(repeatMode);
    }
}

package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The payload is the mute state as a 4-byte big-endian int.
 */
public final class MuteMic extends Message2 {
    public MuteMic(int muted) {
        super("MuteMic", ByteBuffer.wrap(new byte[4]).putInt(muted).array());
    }

    protected MuteMic(byte[] data, int requestId) {
        super("MuteMic", data, requestId);
    }

    /**
     * Returns the state as an unsigned four-byte value.
     */
    public final UnsignedIntegerFourBytes getMuteState() {
        long muteState = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(muteState);
    }
}

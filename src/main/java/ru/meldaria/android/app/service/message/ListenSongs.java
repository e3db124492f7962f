package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import ru.meldaria.android.app.image.Encodings;

/**
 * The order is the reverse of ListenMic: UTF-8 play list first, then the 4-byte repeat mode at the
 * end.
 */
public final class ListenSongs extends Message2 {
    public ListenSongs(String playList, int repeatMode) {
        super("ListenSongs", ByteBuffer.allocate(4 + playList.getBytes(Encodings.UTF8).length)
                .put(playList.getBytes(Encodings.UTF8))
                .putInt(repeatMode)
                .array());
    }

    protected ListenSongs(byte[] data, int requestId) {
        super("ListenSongs", data, requestId);
    }

    public final String getPlayList() {
        return new String(data, 0, data.length - 4, Encodings.UTF8);
    }

    public final UnsignedIntegerFourBytes getRepeatMode() {
        // Reads the last four bytes, since the text length is not stored. Example: a 10-byte
        // payload holds 6 text bytes and the mode at offset 6.
        long repeatMode = ByteBuffer.wrap(data).getInt(data.length - 4);
        return new UnsignedIntegerFourBytes(repeatMode);
    }
}

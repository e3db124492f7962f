package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import ru.meldaria.android.app.image.Encodings;

/**
 * The order is the reverse of ListenMic: UTF-8 play list first, then the 4-byte start index at the
 * end.
 */
public final class ListenSongs extends Message2 {
    public ListenSongs(String playList, int startWith) {
        super("ListenSongs", ByteBuffer.allocate(4 + playList.getBytes(Encodings.UTF8).length)
                .put(playList.getBytes(Encodings.UTF8))
                .putInt(startWith)
                .array());
    }

    protected ListenSongs(byte[] data, int requestId) {
        super("ListenSongs", data, requestId);
    }

    public final String getSongName() {
        return new String(data, 0, data.length - 4, Encodings.UTF8);
    }

    public final UnsignedIntegerFourBytes getIndex() {
        // Reads the last four bytes, since the text length is not stored. Example: a 10-byte
        // payload holds 6 text bytes and the index at offset 6.
        long index = ByteBuffer.wrap(data).getInt(data.length - 4);
        return new UnsignedIntegerFourBytes(index);
    }
}

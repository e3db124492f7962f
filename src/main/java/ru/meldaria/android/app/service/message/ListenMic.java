/*
 * Carries a mic id and a network address: four big-endian bytes of id, followed by the address in
 * UTF-8, which fills the rest of the payload.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import ru.meldaria.android.app.image.Encodings;

public final class ListenMic extends Message2 {
    /**
     * The address is encoded twice, once to size the buffer and once to write it, and both passes
     * give the same bytes.
     */
    public ListenMic(int micId, String networkAddress) {
        super("ListenMic", ByteBuffer.allocate(4 + networkAddress.getBytes(Encodings.UTF8).length)
                .putInt(micId)
                .put(networkAddress.getBytes(Encodings.UTF8))
                .array());
    }

    protected ListenMic(byte[] data, int requestId) {
        super("ListenMic", data, requestId);
    }

    public final UnsignedIntegerFourBytes getMicId() {
        long micId = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(micId);
    }
    public final String getNetworkAddress() {
        // Skips the 4 id bytes; for example, an 11-byte payload yields the 7-byte address that
        // starts at offset 4.
        return new String(data, 4, data.length - 4, Encodings.UTF8);
    }
}

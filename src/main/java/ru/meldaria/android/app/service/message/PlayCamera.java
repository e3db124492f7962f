/*
 * Carries a camera id and a network address: four big-endian id bytes first, then the address in
 * UTF-8, which fills the rest of the payload.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import ru.meldaria.android.app.image.Encodings;

public final class PlayCamera extends Message2 {
    public PlayCamera(int cameraId, String networkAddress) {
        // The address is encoded once to size the buffer and again to write it; both passes give
        // the same bytes.
        super("PlayCamera", ByteBuffer.allocate(4 + networkAddress.getBytes(Encodings.UTF8).length)
                .putInt(cameraId)
                .put(networkAddress.getBytes(Encodings.UTF8))
                .array());
    }

    protected PlayCamera(byte[] data, int requestId) {
        super("PlayCamera", data, requestId);
    }

    public final UnsignedIntegerFourBytes getPlayCameraId() {
        long id = ByteBuffer.wrap(data).getInt();
        return new UnsignedIntegerFourBytes(id);
    }
    public final String getNetworkAddress() {
        // Skips the 4 id bytes; for example, a 13-byte payload yields a 9-byte address that starts
        // at offset 4.
        return new String(data, 4, data.length - 4, Encodings.UTF8);
    }
}

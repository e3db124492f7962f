package mobi.melmevia.android.packet;

import java.nio.ByteBuffer;

import mobi.melmevia.android.media.Packet;

/**
 * Microphone block from AudioCapture: gain (float as 2 shorts), gain divider (int as 2 shorts),
 * then the samples; sent as big-endian bytes.
 */
public class AudioPacket extends Packet {

    public AudioPacket(short[] payload, long timestamp) {
        super(toBytes(payload), timestamp);
    }

    private static byte[] toBytes(short[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(payload.length * 2);
        buffer.asShortBuffer().put(payload);
        return buffer.array();
    }
}

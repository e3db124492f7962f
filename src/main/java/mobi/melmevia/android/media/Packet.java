package mobi.melmevia.android.media;

/**
 * A block of stream bytes and the time it was made. MediaStreamSender writes getLength() then
 * getData().
 */
public class Packet {

    public final long timestamp;
    private final byte[] data;

    public Packet(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }

    public final int getLength() {
        return data.length;
    }

    public final byte[] getData() {
        return data;
    }
}

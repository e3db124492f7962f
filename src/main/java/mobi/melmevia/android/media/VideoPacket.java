package mobi.melmevia.android.media;

/**
 * One camera frame as VideoDataProcessor.buildPacket lays it out: two big-endian shorts width and
 * height (both negated when the luma is quarter-size), the luma, then NV21 chroma unless black and
 * white.
 */
public class VideoPacket extends Packet {

    public final int width;
    public final int height;
    public final boolean blackAndWhite;
    public final boolean shrunk;

    public VideoPacket(byte[] data, long timestamp, int width, int height, boolean blackAndWhite, boolean shrunk) {
        super(data, timestamp);
        this.width = width;
        this.height = height;
        this.blackAndWhite = blackAndWhite;
        this.shrunk = shrunk;
    }
}

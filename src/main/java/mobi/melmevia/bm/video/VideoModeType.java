package mobi.melmevia.bm.video;

/**
 * Video quality of the baby camera stream: 240p, 360p or 480p, in colour or black-and-white. The
 * key (the constant's name) is what the setting "$video-mode$" stores and what the phones send.
 */
public enum VideoModeType {
    C240P("240p"), C360P("360p"), C480P("480p"),
    BW240P("240p b/w"), BW360P("360p b/w"), BW480P("480p b/w");

    private final String label;

    private VideoModeType(String label) {
        this.label = label;
    }

    public final String getKey() {
        return name();
    }

    /**
     * Case-insensitive lookup of a key; null or an unknown key gives null.
     */
    public static VideoModeType fromName(String key) {
        VideoModeType result = null;
        if (key != null) {
            try {
                result = VideoModeType.valueOf(key.toUpperCase());
            } catch (IllegalArgumentException e) {}
        }
        return result;
    }

    public static CharSequence getLabel(VideoModeType mode) {
        return mode.label;
    }

    public static VideoModeType toBlackAndWhite(VideoModeType mode) {
        switch (mode) {
        case C240P: return BW240P;
        case C360P: return BW360P;
        case C480P: return BW480P;
        default: return mode;
        }
    }

    public static VideoModeType toColor(VideoModeType mode) {
        switch (mode) {
        case BW240P: return C240P;
        case BW360P: return C360P;
        case BW480P: return C480P;
        default: return mode;
        }
    }
}

package mobi.melmevia.bm.contract;

import mobi.melmevia.bm.video.VideoModeType;

/**
 * Implementing classes such as DeviceSettings inherit these constants directly.
 */
public interface VideoResolutions {
    public static final VideoModeType RES_360P = VideoModeType.C360P;
    public static final VideoModeType RES_480P = VideoModeType.C480P;

    /**
     * "$video-mode$" is stored as the mode's key; the default is 360p.
     */
    public static final class VideoModes {
        public static String getDefault() {
            return RES_360P.getKey();
        }
    }
}

package mobi.melmevia.android.connection;

/**
 * Codes handed to ParentsBlockService.dispatchControl and BabyBlockService.handleStateRequest:
 * PLAY when the network changed, STOP when the user asked for Wi-Fi Direct.
 */
public final class ControlCode {

    public static final int PLAY = 1;
    public static final int STOP = 2;
    public static final int WIFI_DIRECT = STOP;

    private ControlCode() {
    }
}

package ru.meldaria.android.app.upnp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import ru.meldaria.model.SyncMode;

/**
 * The baby block's settings that RequestDeviceInfo answers. Travels as the constructor's values
 * joined with commas, the two texts URL-encoded and the connection type as its index.
 */
public class ServerSettings {

    public static final ServerSettings DEFAULT = new ServerSettings("", 0, 0, false, false, "", 0, 0, 0L,
            0, 0, 0, 0, 0, SyncMode.DEFAULT_MODE);

    private final String fullDeviceName;
    private final int numberOfCameras;
    private final int cameraForMotionDetection;
    private final boolean debugMode;
    private final boolean keepScreenOn;
    private final String alertPhoneNumber;
    private final int crySensitivityDelta;
    private final int motionSensitivityDelta;
    private final long deviceId;
    private final int identity0;
    private final int identity1;
    private final int identity2;
    private final int identity3;
    private final int noiseSensitivityDelta;
    private final SyncMode connectionType;

    public ServerSettings(String fullDeviceName, int numberOfCameras, int cameraForMotionDetection,
            boolean debugMode, boolean keepScreenOn, String alertPhoneNumber, int crySensitivityDelta,
            int motionSensitivityDelta, long deviceId, int identity0, int identity1, int identity2,
            int identity3, int noiseSensitivityDelta, SyncMode connectionType) {
        this.fullDeviceName = fullDeviceName == null ? "" : fullDeviceName;
        this.numberOfCameras = numberOfCameras;
        this.cameraForMotionDetection = cameraForMotionDetection;
        this.debugMode = debugMode;
        this.keepScreenOn = keepScreenOn;
        this.alertPhoneNumber = alertPhoneNumber == null ? "" : alertPhoneNumber;
        this.crySensitivityDelta = crySensitivityDelta;
        this.motionSensitivityDelta = motionSensitivityDelta;
        this.deviceId = deviceId;
        this.identity0 = identity0;
        this.identity1 = identity1;
        this.identity2 = identity2;
        this.identity3 = identity3;
        this.noiseSensitivityDelta = noiseSensitivityDelta;
        this.connectionType = connectionType == null ? SyncMode.DEFAULT_MODE : connectionType;
    }

    public static String encode(ServerSettings s) {
        try {
            return URLEncoder.encode(s.fullDeviceName, "UTF-8") + "," + s.numberOfCameras + ","
                    + s.cameraForMotionDetection + "," + s.debugMode + "," + s.keepScreenOn + ","
                    + URLEncoder.encode(s.alertPhoneNumber, "UTF-8") + "," + s.crySensitivityDelta + ","
                    + s.motionSensitivityDelta + "," + s.deviceId + "," + s.identity0 + "," + s.identity1 + ","
                    + s.identity2 + "," + s.identity3 + "," + s.noiseSensitivityDelta + ","
                    + s.connectionType.ordinal();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ServerSettings parse(String text) {
        String[] p = text.split(",", -1);
        try {
            return new ServerSettings(URLDecoder.decode(p[0], "UTF-8"), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), Boolean.parseBoolean(p[3]), Boolean.parseBoolean(p[4]),
                    URLDecoder.decode(p[5], "UTF-8"), Integer.parseInt(p[6]), Integer.parseInt(p[7]),
                    Long.parseLong(p[8]), Integer.parseInt(p[9]), Integer.parseInt(p[10]), Integer.parseInt(p[11]),
                    Integer.parseInt(p[12]), Integer.parseInt(p[13]), SyncMode.fromIndex(Integer.parseInt(p[14])));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The baby's device id. */
    public long getDeviceId() {
        return deviceId;
    }

    /** Identity part 0. */
    public String getIdentity0() {
        return String.valueOf(identity0);
    }

    /** Identity part 1. */
    public String getIdentity1() {
        return String.valueOf(identity1);
    }

    /** Identity part 2. */
    public String getIdentity2() {
        return String.valueOf(identity2);
    }

    /** Identity part 3. */
    public String getIdentity3() {
        return String.valueOf(identity3);
    }

    /** Number of cameras. */
    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    /** Camera for motion detection. */
    public int getCameraForMotionDetection() {
        return cameraForMotionDetection;
    }

    /** Motion debug mode. */
    public boolean isDebugMode() {
        return debugMode;
    }

    /** Keep screen on. */
    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /** Alert phone number. */
    public String getAlertPhoneNumber() {
        return alertPhoneNumber;
    }

    /** Cry sensitivity delta. */
    public int getCrySensitivityDelta() {
        return crySensitivityDelta;
    }

    /** Motion sensitivity delta. */
    public int getMotionSensitivityDelta() {
        return motionSensitivityDelta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerSettings && encode(this).equals(encode((ServerSettings) o));
    }

    @Override
    public int hashCode() {
        return encode(this).hashCode();
    }
}

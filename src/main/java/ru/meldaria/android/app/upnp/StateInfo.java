package ru.meldaria.android.app.upnp;

/**
 * What the baby block answers to Ping2: the active camera and whether the camera and the
 * microphone are running. Travels as "activeCameraId,cameraActive,micActive".
 */
public class StateInfo {

    public static final StateInfo EMPTY = new StateInfo(-1, false, false);

    private final int activeCameraId;
    private final boolean cameraActive;
    private final boolean micActive;

    public StateInfo(int activeCameraId, boolean cameraActive, boolean micActive) {
        this.activeCameraId = activeCameraId;
        this.cameraActive = cameraActive;
        this.micActive = micActive;
    }

    public static String encode(StateInfo info) {
        return info.activeCameraId + "," + info.cameraActive + "," + info.micActive;
    }

    public static StateInfo parse(String text) {
        String[] parts = text.split(",");
        return new StateInfo(Integer.parseInt(parts[0].trim()), Boolean.parseBoolean(parts[1].trim()),
                Boolean.parseBoolean(parts[2].trim()));
    }

    public boolean getCameraActive() {
        return cameraActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof StateInfo))
            return false;
        StateInfo other = (StateInfo) o;
        return activeCameraId == other.activeCameraId && cameraActive == other.cameraActive
                && micActive == other.micActive;
    }

    @Override
    public int hashCode() {
        return (activeCameraId * 31 + (cameraActive ? 1 : 0)) * 31 + (micActive ? 1 : 0);
    }

    @Override
    public String toString() {
        return "StateInfo[camera=" + activeCameraId + ", cameraActive=" + cameraActive + ", micActive="
                + micActive + "]";
    }
}

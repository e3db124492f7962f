/*
 * Exposes a baby-monitor control service over UPnP through jUPnP annotations, and forwards every
 * action to an attached Device2 callback. Until setBabyBlockDevice is given a non-null device,
 * actions that return nothing do nothing, and actions that return a value answer with a null or an
 * encoded default. The annotated fields mainly declare the state variables that action arguments
 * refer to by name. Of those fields, only enableLight is written by an action, and it is the only
 * value cached here. setEnableLight compares against that cached value, so a repeated value never
 * reaches the device.
 */
package ru.meldaria.android.app.upnp;

import java.util.Calendar;
import java.util.UUID;

import mobi.melmevia.bm.video.VideoModeType;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The service id and the service type both use the string BABY_BLOCK at version 1, so a control
 * point finds this service by that one name.
 */
@UpnpService(
        serviceId = @UpnpServiceId(BabyBlock.BABY_BLOCK),
        serviceType = @UpnpServiceType(value = BabyBlock.BABY_BLOCK, version = 1))
public class BabyBlock {
    // It's a cool baby monitor
    public static final UDN BABY_BLOCK_UDN = new UDN(UUID.nameUUIDFromBytes("It's a cool baby monitor".getBytes()));
    /**
     * Shared name used by the service id, the service type annotation and BABY_BLOCK_SERVICE_TYPE
     * below, which keeps them equal.
     */
    public static final String BABY_BLOCK = "BabyBlock";
    /**
     * Matches the type declared in the class annotation, so it can be used to look this service up
     * on a device.
     */
    public static final UDAServiceType BABY_BLOCK_SERVICE_TYPE = new UDAServiceType(BABY_BLOCK, 1);
    /**
     * Device type for the device that hosts this service; it is a separate name from the service
     * type.
     */
    public static final UDADeviceType BABY_BLOCK_DEVICE_TYPE = new UDADeviceType("BabyMonitor", 1);

    /**
     * Null until setBabyBlockDevice is called; every action checks hasBabyBlockDevice before it
     * touches it.
     */
    private Device2 device;
    /**
     * Backs the Time argument of startBabySleep, endBabySleep and babyEat; the actions turn it
     * into epoch milliseconds.
     */
    @UpnpStateVariable(sendEvents = false)
    private Calendar time;
    /**
     * The one state variable that an action keeps here; setEnableLight uses it to decide whether
     * the device must be told.
     */
    @UpnpStateVariable(defaultValue = "0", sendEvents = false)
    private boolean enableLight = false;
    /**
     * Named SongsUris so that listenSongs and currentPlayList can refer to it through their
     * stateVariable attributes.
     */
    @UpnpStateVariable(datatype = "string", defaultValue = "", name = "SongsUris", sendEvents = false)
    private String songsUris;
    /**
     * Backs the output of ping2, which carries an encoded StateInfo rather than song addresses.
     */
    @UpnpStateVariable(datatype = "string", defaultValue = "", name = "SongsUris2", sendEvents = false)
    private String songsUris2;
    /**
     * The only state variable of this service declared with sendEvents true.
     */
    @UpnpStateVariable(defaultValue = "0", sendEvents = true)
    private boolean alert = false;
    @UpnpStateVariable(defaultValue = "0", sendEvents = false)
    private boolean debugMode;
    @UpnpStateVariable(datatype = "string", defaultValue = "", name = "AlertPhoneNumber", sendEvents = false)
    private String alertPhoneNumber;
    @UpnpStateVariable(name = "AlwaysBeKeepScreenOn", sendEvents = false)
    private boolean alwaysBeKeepScreenOn;
    /**
     * Unsigned 32-bit type, matching the CameraID arguments of stopCamera and playCamera.
     */
    @UpnpStateVariable(datatype = "ui4", defaultValue = "0", name = "CameraID", sendEvents = false)
    private UnsignedIntegerFourBytes cameraId;
    @UpnpStateVariable(datatype = "ui4", defaultValue = "", name = "RepeatMode", sendEvents = false)
    private UnsignedIntegerFourBytes repeatMode;
    @UpnpStateVariable(datatype = "ui4", defaultValue = "", name = "CameraForMotionDetection", sendEvents = false)
    private UnsignedIntegerFourBytes cameraForMotionDetection;
    @UpnpStateVariable(datatype = "ui4", defaultValue = "0", name = "MicID", sendEvents = false)
    private UnsignedIntegerFourBytes micId;
    /**
     * Referenced by the host argument of listenMic and playCamera through stateVariable.
     */
    @UpnpStateVariable(datatype = "string", defaultValue = "", name = "NetworkAddress", sendEvents = false)
    private String networkAddress;
    /**
     * Output variable shared by RequestDeviceInfo, RequestDeviceInfo2 and RequestDeviceInfo3,
     * which all return an encoded ServerSettings.
     */
    @UpnpStateVariable(datatype = "string", defaultValue = "", name = "DeviceInfo", sendEvents = false)
    private String deviceInfo;
    @UpnpStateVariable(name = "CryDetectorSensitivityDelta", sendEvents = false)
    private int cryDetectorSensitivityDelta;
    @UpnpStateVariable(name = "MotionDetectorSensitivityDelta", sendEvents = false)
    private int motionDetectorSensitivityDelta;
    @UpnpStateVariable(name = "NoiseDetectorSensitivityDelta", sendEvents = false)
    private int noiseDetectorSensitivityDelta;
    @UpnpStateVariable(name = "VideoMode", sendEvents = false)
    private String videoMode;
    @UpnpStateVariable(name = "ParentDeviceId", sendEvents = false)
    private String parentDeviceId;
    @UpnpStateVariable(name = "ConnectionType", sendEvents = false)
    private int connectionType;
    @UpnpStateVariable(name = "Identity0", sendEvents = false)
    private String identity0;
    @UpnpStateVariable(name = "Identity1", sendEvents = false)
    private String identity1;
    @UpnpStateVariable(name = "Identity2", sendEvents = false)
    private String identity2;
    @UpnpStateVariable(name = "Identity3", sendEvents = false)
    private String identity3;
    @UpnpStateVariable(name = "RecordVideo", sendEvents = false)
    private boolean recordVideo;

    /**
     * Every action consults this guard, so a service with no device attached answers calls without
     * failing.
     */
    public boolean hasBabyBlockDevice() {
        return device != null;
    }

    /**
     * Returns the device it just stored; passing null detaches it, and the actions go back to
     * their no-device answers.
     */
    public Device2 setBabyBlockDevice(Device2 device) {
        return this.device = device;
    }

    @UpnpAction
    public void setEnableLight(
            @UpnpInputArgument(name = "NewEnableLightValue")
            boolean enableLight) {
        // The old value is read before the overwrite so the change can be detected; the field is
        // updated even with no device attached.
        boolean old = this.enableLight;
        this.enableLight = enableLight;
        // The booleans are boxed for the comparison; for example, two calls with true forward only
        // the first call to the device.
        if (notEqualsValues(old, enableLight)) {
            if (hasBabyBlockDevice()) {
                device.setEnableLight2(enableLight);
            }
        }
    }

    /**
     * Checks identity first, then null, then equals. For example, (null, null) gives false, (null,
     * x) gives true, and two equal Boolean values give false.
     */
    private boolean notEqualsValues(Object one, Object another) {
        return one != another && (one == null || !one.equals(another));
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "RetEnableLightValue"))
    public boolean getEnableLight() {
        // Answers from the cached field, so it works with no device attached, and it reports the
        // last value set even if the device never received it.
        return enableLight;
    }

    @UpnpAction
    public void stopCamera(
            @UpnpInputArgument(name = "CameraID")
            UnsignedIntegerFourBytes cameraId) {
        // Unlike setEnableLight, this and the other plain forwarders keep no local copy of their
        // arguments, so repeated calls all reach the device.
        if (hasBabyBlockDevice()) {
            device.stopCamera2(cameraId);
        }
    }

    @UpnpAction
    public void muteMic(
            @UpnpInputArgument(name = "MicID")
            UnsignedIntegerFourBytes micId) {
        if (hasBabyBlockDevice()) {
            device.muteMic2(micId);
        }
    }

    @UpnpAction
    public void listenMic(
            @UpnpInputArgument(name = "MicID")
            UnsignedIntegerFourBytes micId,
            @UpnpInputArgument(name = "NetworkAddress", stateVariable = "NetworkAddress")
            String host) {
        // The host comes from the NetworkAddress argument and is passed on unchanged together with
        // the microphone id.
        if (hasBabyBlockDevice()) {
            device.listenMic2(micId, host);
        }
    }

    @UpnpAction
    public void playCamera(
            @UpnpInputArgument(name = "CameraID")
            UnsignedIntegerFourBytes cameraId,
            @UpnpInputArgument(name = "NetworkAddress", stateVariable = "NetworkAddress")
            String host) {
        if (hasBabyBlockDevice()) {
            device.playCamera2(cameraId, host);
        }
    }

    @UpnpAction
    public void listenSongs(
            @UpnpInputArgument(name = "SongsUris", stateVariable = "SongsUris")
            String songsUris,
            @UpnpInputArgument(name = "RepeatMode", stateVariable = "RepeatMode")
            UnsignedIntegerFourBytes repeatMode) {
        // Both the song list string and the repeat mode are handed to the device as received.
        if (hasBabyBlockDevice()) {
            device.listenSongs2(songsUris, repeatMode);
        }
    }

    @UpnpAction
    public void pauseSong() {
        if (hasBabyBlockDevice()) {
            device.pauseSong2();
        }
    }

    @UpnpAction
    public void resumeSong() {
        if (hasBabyBlockDevice()) {
            device.resumeSong2();
        }
    }

    @UpnpAction
    public void cancelSong() {
        if (hasBabyBlockDevice()) {
            device.cancelSong2();
        }
    }

    @UpnpAction
    public void startBabySleep(
            @UpnpInputArgument(name = "Time", stateVariable = "Time")
            Calendar time) {
        if (hasBabyBlockDevice()) {
            // The Calendar is reduced to epoch milliseconds with getTimeInMillis; a null time
            // would throw here, but only when a device is attached.
            device.startBabySleep2(time.getTimeInMillis());
        }
    }

    @UpnpAction
    public void endBabySleep(
            @UpnpInputArgument(name = "Time", stateVariable = "Time")
            Calendar time) {
        if (hasBabyBlockDevice()) {
            // Same conversion as startBabySleep: only the instant in milliseconds is forwarded,
            // not the Calendar's time zone.
            device.endBabySleep2(time.getTimeInMillis());
        }
    }

    @UpnpAction
    public void babyEat(
            @UpnpInputArgument(name = "Time", stateVariable = "Time")
            Calendar time) {
        if (hasBabyBlockDevice()) {
            // Same conversion to epoch milliseconds as the sleep actions.
            device.babyEat2(time.getTimeInMillis());
        }
    }

    @UpnpAction
    public void switchCamera() {
        if (hasBabyBlockDevice()) {
            device.switchCamera2();
        }
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "SongsUris", stateVariable = "SongsUris"))
    public String currentPlayList() {
        // With no device attached the SongsUris output is null, not an empty string.
        return !hasBabyBlockDevice() ? null : device.currentPlayList2();
    }

    @UpnpAction
    public void songRepeatMode(
            @UpnpInputArgument(name = "RepeatMode", stateVariable = "RepeatMode")
            UnsignedIntegerFourBytes repeatMode) {
        if (hasBabyBlockDevice()) {
            device.songRepeatMode2(repeatMode);
        }
    }

    @UpnpAction(
            name = "Ping2",
            out = @UpnpOutputArgument(name = "SongsUris2", stateVariable = "SongsUris2"))
    public String ping2() {
        // Exposed as the action Ping2. It always returns an encoded StateInfo, and the EMPTY value
        // is used when no device is attached, so callers get the same format either way.
        return !hasBabyBlockDevice() ? StateInfo.encode(StateInfo.EMPTY) : StateInfo.encode(device.getStateInfo());
    }

    @UpnpAction(
            name = "RequestDeviceInfo",
            out = @UpnpOutputArgument(name = "DeviceInfo", stateVariable = "DeviceInfo"))
    public String requestDeviceInfo() {
        // Exposed as RequestDeviceInfo; with no device attached it encodes ServerSettings.DEFAULT.
        return !hasBabyBlockDevice() ? ServerSettings.encode(ServerSettings.DEFAULT) :
                ServerSettings.encode(device.getDeviceInfo());
    }

    @UpnpAction
    public void setCameraForMotionDetection(
            @UpnpInputArgument(
                    name = "CameraForMotionDetection",
                    stateVariable = "CameraForMotionDetection")
            UnsignedIntegerFourBytes cameraId) {
        if (hasBabyBlockDevice()) {
            device.setCameraForMotionDetection2(cameraId);
        }
    }

    @UpnpAction
    public void setDebugModeMotionDetection(
            @UpnpInputArgument(
                    name = "DebugMode")
            boolean debugMode) {
        if (hasBabyBlockDevice()) {
            device.setDebugModeMotionDetection2(debugMode);
        }
    }

    @UpnpAction
    public void setAlertPhoneNumber(
            @UpnpInputArgument(name = "AlertPhoneNumber") String phoneNumber) {
        if (hasBabyBlockDevice()) {
            device.setAlertPhoneNumber2(phoneNumber);
        }
    }

    @UpnpAction
    public void setAlwaysBeKeepScreenOn(
            @UpnpInputArgument(name = "AlwaysBeKeepScreenOn")
            boolean alwaysBeKeepScreenOn) {
        if (hasBabyBlockDevice()) {
            device.setAlwaysBeKeepScreenOn2(alwaysBeKeepScreenOn);
        }
    }

    @UpnpAction
    public void setCryDetectorSensitivityDelta(
            @UpnpInputArgument(name = "CryDetectorSensitivityDelta")
            int cryDetectorSensitivityDelta) {
        if (hasBabyBlockDevice()) {
            device.setCryDetectorSensitivityDelta2(cryDetectorSensitivityDelta);
        }
    }

    @UpnpAction
    public void setMotionDetectorSensitivityDelta(
            @UpnpInputArgument(name = "MotionDetectorSensitivityDelta")
            int motionDetectorSensitivityDelta) {
        if (hasBabyBlockDevice()) {
            device.setMotionDetectorSensitivityDelta2(motionDetectorSensitivityDelta);
        }
    }

    @UpnpAction
    public void setNoiseDetectorSensitivityDelta(
            @UpnpInputArgument(name = "NoiseDetectorSensitivityDelta")
            int noiseDetectorSensitivityDelta) {
        if (hasBabyBlockDevice()) {
            device.setNoiseDetectorSensitivityDelta2(noiseDetectorSensitivityDelta);
        }
    }

    @UpnpAction
    public void setVideoMode(
            @UpnpInputArgument(name = "VideoMode")
            String videoMode) {
        if (hasBabyBlockDevice()) {
            // The text name is turned into a VideoModeType with VideoModeType.fromName before it
            // is forwarded, so the device never sees the raw string.
            device.setVideoMode2(VideoModeType.fromName(videoMode));
        }
    }

    @UpnpAction(
            name = "RequestDeviceInfo2",
            out = @UpnpOutputArgument(name = "DeviceInfo", stateVariable = "DeviceInfo"))
    public String requestDeviceInfo2(
            @UpnpInputArgument(
                    name = "ParentDeviceId")
            String parentDeviceId) {
        String deviceInfo;
        if (!hasBabyBlockDevice()) {
            deviceInfo = ServerSettings.encode(ServerSettings.DEFAULT);
        } else {
            // The id is parsed as a base-36 long, for example "zz" gives 35 * 36 + 35 = 1295. Text
            // that is not valid base 36 throws NumberFormatException before getDeviceInfo is read.
            // The parent id is set before the info is read.
            device.setParentDeviceId(Long.valueOf(parentDeviceId, 36));
            deviceInfo = ServerSettings.encode(device.getDeviceInfo());
        }
        return deviceInfo;
    }

    @UpnpAction(
            name = "RequestDeviceInfo3",
            out = @UpnpOutputArgument(name = "DeviceInfo", stateVariable = "DeviceInfo"))
    public String requestDeviceInfo3(
            @UpnpInputArgument(name = "Identity0") String identity0,
            @UpnpInputArgument(name = "Identity1") String identity1,
            @UpnpInputArgument(name = "Identity2") String identity2,
            @UpnpInputArgument(name = "Identity3") String identity3) {
        String deviceInfo;
        if (!hasBabyBlockDevice()) {
            deviceInfo = ServerSettings.encode(ServerSettings.DEFAULT);
        } else {
            // Each identity is parsed as a base-36 int, for example "10" gives 36. Text that is
            // invalid or outside the int range throws NumberFormatException. Parsing only happens
            // when a device is attached.
            int[] i = {
                    Integer.valueOf(identity0, 36),
                    Integer.valueOf(identity1, 36),
                    Integer.valueOf(identity2, 36),
                    Integer.valueOf(identity3, 36)};
            // The array keeps the argument order, Identity0 through Identity3, and is set before
            // getDeviceInfo is read.
            device.setIdentity(i);
            deviceInfo = ServerSettings.encode(device.getDeviceInfo());
        }
        return deviceInfo;
    }

    @UpnpAction
    public void setConnectionType(
            @UpnpInputArgument(
                    name = "ConnectionType") int connectionType) {
        if (hasBabyBlockDevice()) {
            device.setConnectionType2(connectionType);
        }
    }

    @UpnpAction
    public void setRecordVideo(
            @UpnpInputArgument(
                    name = "RecordVideo")
            boolean recordVideo) {
        if (hasBabyBlockDevice()) {
            device.setRecordVideo2(recordVideo);
        }
    }

    /**
     * The callback that does the real work for this service. Most of its methods match one action
     * each, and setEnableLight2 is only reached when the light value changes.
     */
    public interface Device2 {
        void setEnableLight2(boolean enableLight);

        void stopCamera2(UnsignedIntegerFourBytes cameraId);

        void muteMic2(UnsignedIntegerFourBytes micId);

        void listenMic2(UnsignedIntegerFourBytes micId, String host);

        void playCamera2(UnsignedIntegerFourBytes cameraId, String host);

        void listenSongs2(String songsUris, UnsignedIntegerFourBytes repeatMode);

        void pauseSong2();

        void resumeSong2();

        void cancelSong2();

        void startBabySleep2(long time);

        void endBabySleep2(long time);

        void babyEat2(long time);

        void switchCamera2();

        StateInfo getStateInfo();

        String currentPlayList2();

        void songRepeatMode2(UnsignedIntegerFourBytes repeatMode);

        ServerSettings getDeviceInfo();

        void setCameraForMotionDetection2(UnsignedIntegerFourBytes cameraForMotionDetection);

        void setDebugModeMotionDetection2(boolean debugMode);

        void setAlertPhoneNumber2(String phoneNumber);

        void setAlwaysBeKeepScreenOn2(boolean alwaysBeKeepScreenOn);

        void setCryDetectorSensitivityDelta2(int delta);

        void setMotionDetectorSensitivityDelta2(int delta);

        void setNoiseDetectorSensitivityDelta2(int delta);

        void setVideoMode2(VideoModeType videoMode);

        void setParentDeviceId(long parentDeviceId);

        void setConnectionType2(int connectionType);

        void setIdentity(int[] i);

        void setRecordVideo2(boolean recordVideo);
    }
}

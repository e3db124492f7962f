/*
 * Carries the recording flag as one byte, 1 or 0. isRecordingVideo treats any nonzero first byte
 * as true.
 */
package ru.meldaria.android.app.service.message;

public final class SetRecordVideo extends Message2 {
    public SetRecordVideo(boolean recordVideo) {
        super("SetRecordVideo", recordVideo ? new byte[]{1} : new byte[]{0});
    }
    protected SetRecordVideo(byte[] data, int requestId) {
        super("SetRecordVideo", data, requestId);
    }
    public final boolean isRecordingVideo() {
        return data[0] != 0;
    }
}

/*
 * Base of the message types in this package: each message is an action name, an optional payload
 * and a request id. serialize writes a frame made of a 4-byte big-endian request id, one length
 * byte, the UTF-8 action and the raw payload. parse reverses that layout and maps the action name
 * to a subclass through its protected (byte[], int) constructor. Unknown names fall back to an
 * anonymous Message2. Subclasses add typed getters that read the payload bytes.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

import ru.meldaria.android.app.image.Encodings;

public abstract class Message2 {
    /**
     * Action name written into each frame; parse matches on it to choose the subclass.
     */
    protected final String action;
    /**
     * Payload, or null when there is none; parse gives null for an empty payload, never a
     * zero-length array.
     */
    protected final byte[] data;
    /**
     * Filled from parsed frames or copied by replies; it stays 0 on the sending path.
     */
    private final int requestId;
    
    /**
     * Rejects a null action. parse and the reply constructors reach this constructor through their
     * subclasses.
     */
    protected Message2(String action, byte[] data, int requestId) {
        if(action == null) {
            throw new IllegalArgumentException("Action is null");
        }
        this.action = action;
        this.data = data;
        this.requestId = requestId;
    }
    
    /**
     * Sending-side constructor: requestId is 0 here, and serialize takes the real id as its
     * argument.
     */
    protected Message2(String action, byte[] data) {
        this.action = action;
        this.data = data;
        this.requestId = 0;
    }
    
    // Layout: request id (4 bytes), action length (1 byte), action bytes, payload
    public final byte[] serialize(int requestId) {
        byte[] actionData = action.getBytes(Encodings.UTF8);
        // Size is 4 id bytes + 1 length byte + action + payload; for example, "Ping2" (5 bytes)
        // with no payload gives 10 bytes.
        byte[] message = new byte[1 + (data == null ? 0 : data.length) + actionData.length + 4];
        ByteBuffer wrappedMessage = ByteBuffer.wrap(message);
        // Writes the argument, not the stored requestId field, so the id is chosen at each send.
        wrappedMessage.putInt(requestId);
        // Only the low 8 bits of the length are kept, so parse reads an action back correctly only
        // if it is at most 255 UTF-8 bytes.
        wrappedMessage.put((byte) actionData.length);
        // Action bytes are copied straight to offset 5, right after the id and the length byte.
        System.arraycopy(actionData, 0, message, 1 + 4, actionData.length);
        if(data != null) {
            // The payload starts at offset 5 plus the action length.
            System.arraycopy(data, 0, message, actionData.length + 1 + 4, data.length);
        }
        return message;
    }
    
    public static Message2 parse(byte[] message) {
        if(message == null) {
            throw new IllegalArgumentException("Data is null");
        }
        // A frame needs at least 6 bytes, one more than the 5-byte header.
        if(message.length < 6) {
            throw new IllegalArgumentException("Data has wrong length: " + message.length);
        }
        ByteBuffer wrappedMessage = ByteBuffer.wrap(message);
        int requestId = wrappedMessage.getInt();
        // Masking reads the length as 0 to 255 instead of as a signed byte.
        int actionLen = wrappedMessage.get() & 0xff;
        // The action must fit in the bytes after the header; for example, an 8-byte frame allows
        // at most 3 action bytes.
        if(actionLen > message.length - (1 + 4)) {
            throw new IllegalArgumentException("Action length " + actionLen + " exceeds data length: " + message.length);
        }
        String action = new String(message, 5, actionLen, Encodings.UTF8);
        byte[] data = null;
        // Everything after the action is payload; zero remaining bytes leave data null.
        int dataLen = message.length - (actionLen + 1 + 4);
        if(dataLen > 0) {
            data = new byte[dataLen];
        }
        if(data != null) {
            System.arraycopy(message, actionLen + 1 + 4, data, 0, dataLen);
        }
        // Matching is exact and case-sensitive, and Ping travels under the name Ping2.
        if("Ping2".equals(action)) return new Ping(data, requestId);
        if("AddLogRecord".equals(action)) return new AddLogRecord(data, requestId);
        if("RequestDeviceInfo".equals(action)) return new RequestDeviceInfo(data, requestId);
        if("BabyEat".equals(action)) return new BabyEat(data, requestId);
        if("InvocationResponse".equals(action)) return new InvocationResponse(data, requestId);
        if("ListenMic".equals(action)) return new ListenMic(data, requestId);
        if("PlayCamera".equals(action)) return new PlayCamera(data, requestId);
        if("SetVideoMode".equals(action)) return new SetVideoMode(data, requestId);
        if("StopCamera".equals(action)) return new StopCamera(data, requestId);
        if("SetEnableLight".equals(action)) return new SetEnableLight(data, requestId);
        if("GetEnableLight".equals(action)) return new GetEnableLight(data, requestId);
        if("MuteMic".equals(action)) return new MuteMic(data, requestId);
        if("ListenSongs".equals(action)) return new ListenSongs(data, requestId);
        if("PauseSong".equals(action)) return new PauseSong(data, requestId);
        if("ResumeSong".equals(action)) return new ResumeSong(data, requestId);
        if("CancelSong".equals(action)) return new CancelSong(data, requestId);
        if("StartBabySleep".equals(action)) return new StartBabySleep(data, requestId);
        if("EndBabySleep".equals(action)) return new EndBabySleep(data, requestId);
        if("SwitchCamera".equals(action)) return new SwitchCamera(data, requestId);
        if("CurrentPlayList".equals(action)) return new CurrentPlayList(data, requestId);
        if("SongRepeatMode".equals(action)) return new SongRepeatMode(data, requestId);
        if("SetCameraForMotionDetection".equals(action)) return new SetCameraForMotionDetection(data, requestId);
        if("SetDebugModeMotionDetection".equals(action)) return new SetDebugModeMotionDetection(data, requestId);
        if("SetAlertPhoneNumber".equals(action)) return new SetAlertPhoneNumber(data, requestId);
        if("SetAlwaysBeKeepScreenOn".equals(action)) return new SetAlwaysBeKeepScreenOn(data, requestId);
        if("SetCryDetectorSensitivityDelta".equals(action)) return new SetCryDetectorSensitivityDelta(data, requestId);
        if("SetMotionDetectorSensitivityDelta".equals(action)) return new SetMotionDetectorSensitivityDelta(data, requestId);
        if("SetNoiseDetectorSensitivityDelta".equals(action)) return new SetNoiseDetectorSensitivityDelta(data, requestId);
        if("RequestDeviceInfo2".equals(action)) return new RequestDeviceInfo2(data, requestId);
        if("RequestDeviceInfo3".equals(action)) return new RequestDeviceInfo3(data, requestId);
        if("SetConnectionType".equals(action)) return new SetConnectionType(data, requestId);
        if("SetRecordVideo".equals(action)) return new SetRecordVideo(data, requestId);
        // An unknown action still parses, as an anonymous subclass that keeps its name, payload
        // and id.
        return new Message2(action, data, requestId) {};
    }

    public final String getAction() {
        return action;
    }
    
    public final int getRequestId() {
        return requestId;
    }
    
    /**
     * The default ignores its argument and returns null; Ping overrides it.
     */
    public Object decode(byte[] data) {
        return null;
    }
    
}

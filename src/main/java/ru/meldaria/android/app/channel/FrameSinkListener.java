package ru.meldaria.android.app.channel;

import ru.meldaria.android.app.service.message.Message2;

/**
 * Events of the relay channel, called on its reader thread.
 */
public interface FrameSinkListener {

    /**
     * A video frame from the other phone: two big-endian shorts width and height, then NV21.
     */
    void onData(byte[] data);

    /**
     * A message from the other phone that is not the reply to a pending request.
     */
    void onCommand(Message2 msg);

    /**
     * An error text from the relay, e.g. "NO_DEST_CH" when the other phone is not on it.
     */
    void onRejected(byte[] data);

    void onConnected();

    void onDisconnected();
}

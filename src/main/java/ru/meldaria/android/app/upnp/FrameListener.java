/*
 * Callback that receives one frame's prefix, data, size, number and rate.
 */
package ru.meldaria.android.app.upnp;

public interface FrameListener {
    void onFrame(byte[] prefix, byte[] data, int size, int frameNumber, float fps);
}

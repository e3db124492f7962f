package ru.meldaria.android.app.frame;

/**
 * One NV21 camera frame and its size, as the baby phone hands it to the relay.
 */
public final class FrameData {

    private final byte[] data;
    private final int width;
    private final int height;

    public FrameData(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

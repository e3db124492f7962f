package ru.meldaria.android.app.upnp;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.motion.FrameTarget;
import ru.meldaria.android.util.FormatUtils;

/**
 * Parents side of the live video. Listens on a TCP port for the baby's MediaStreamSender (int
 * length + VideoPacket bytes) and takes relay frames by pushFrame; decodes each frame the way
 * VideoDataProcessor.buildPacket encodes it and hands a Bitmap to the render target.
 */
public class MediaStreamRedirector extends StreamReceiver {

    private static final String TAG = FormatUtils.logTag(MediaStreamRedirector.class);
    private static final int MAX_FRAME_SIZE = 8 * 1024 * 1024;

    public interface FirstFrameCallback {
        void onFirstFrame();
    }

    public interface FrameCallback {
        void onFrame();
    }

    private final MeldariaApplication app;
    private volatile FrameTarget renderTarget;
    private volatile FirstFrameCallback firstFrameCallback;
    private volatile FrameCallback frameCallback;
    private volatile boolean blackAndWhite;

    public MediaStreamRedirector(MeldariaApplication app) {
        super(TAG, "video-stream", 4, MAX_FRAME_SIZE);
        this.app = app;
    }

    public final void setRenderTarget(FrameTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public final void setFirstFrameCallback(FirstFrameCallback callback) {
        firstFrameCallback = callback;
    }

    public final void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
    }

    public final void enableBlackAndWhite() {
        blackAndWhite = true;
    }

    public final void disableBlackAndWhite() {
        blackAndWhite = false;
    }

    public final void release() {
        stop();
        renderTarget = null;
        firstFrameCallback = null;
        frameCallback = null;
    }

    /**
     * A frame from the relay: the same layout as the stream's packets.
     */
    public final void pushFrame(byte[] data) {
        try {
            render(data);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        }
    }

    @Override
    void onPacket(byte[] data) throws InterruptedException {
        render(data);
    }

    private void render(byte[] data) throws InterruptedException {
        FrameTarget target = renderTarget;
        if (target == null)
            return;
        Bitmap frame = decode(data, blackAndWhite);
        int rotation = target.getVideoRotation();
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
        }
        target.setFrame(frame);
        FrameCallback callback = frameCallback;
        if (callback != null)
            callback.onFrame();
        FirstFrameCallback first = firstFrameCallback;
        if (first != null) {
            firstFrameCallback = null;
            first.onFirstFrame();
        }
    }

    /**
     * Header: two big-endian shorts width and height, both negative when only every second luma
     * row and column were sent; then the luma, then NV21 chroma of the full size unless the frame
     * is black and white.
     */
    static Bitmap decode(byte[] data, boolean blackAndWhite) {
        int width = (short) (((data[0] & 0xff) << 8) | (data[1] & 0xff));
        int height = (short) (((data[2] & 0xff) << 8) | (data[3] & 0xff));
        boolean shrunk = width < 0;
        if (shrunk) {
            width = -width;
            height = -height;
        }
        int w = shrunk ? width / 2 : width;
        int h = shrunk ? height / 2 : height;
        int lumaOffset = 4;
        int chromaOffset = lumaOffset + w * h;
        if (chromaOffset > data.length) {
            throw new IllegalArgumentException("Short frame: " + data.length + " bytes for " + width + "x" + height);
        }
        boolean color = !blackAndWhite && data.length >= chromaOffset + width * height / 2;
        int[] pixels = new int[w * h];
        for (int y = 0, i = 0; y < h; y++) {
            // full frames share one chroma row between two luma rows; shrunk frames kept odd rows
            int chromaRow = chromaOffset + (shrunk ? y : y / 2) * width;
            for (int x = 0; x < w; x++, i++) {
                int luma = Math.max((data[lumaOffset + i] & 0xff) - 16, 0) * 1192;
                if (!color) {
                    int g = clamp(luma);
                    pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
                    continue;
                }
                int c = chromaRow + (shrunk ? 2 * x : x & ~1);
                int v = (data[c] & 0xff) - 128;
                int u = (data[c + 1] & 0xff) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        value >>= 10;
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}

package ru.meldaria.android.app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;

// Frames as the baby packs them (VideoDataProcessor.buildPacket), in full and with the
// quarter-size luma, are drawn by the parents' MediaStreamRedirector in their colours.
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    /** 8x4 NV21: left half red, right half blue. */
    private static byte[] redBlue() {
        byte[] nv21 = new byte[8 * 4 * 3 / 2];
        for (int i = 0; i < 32; i++) nv21[i] = (byte) (i % 8 < 4 ? 81 : 41);
        for (int i = 32; i < nv21.length; i += 2) {
            boolean left = (i - 32) % 8 < 4;
            nv21[i] = (byte) (left ? 240 : 110);
            nv21[i + 1] = (byte) (left ? 90 : 240);
        }
        return nv21;
    }

    private static void assertRedBlue(Bitmap frame, int width, int height) {
        assertEquals(width, frame.getWidth());
        assertEquals(height, frame.getHeight());
        int left = frame.getPixel(0, height - 1);
        int right = frame.getPixel(width - 1, 0);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
    }

    @Test
    public void packedFramesAreDrawnInTheirColours() throws Exception {
        final BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<Bitmap>();
        MediaStreamRedirector viewer = new MediaStreamRedirector((MeldariaApplication) RuntimeEnvironment.getApplication());
        viewer.setRenderTarget(new FrameTarget() {
            @Override public void setFrame(Bitmap frame) { shown.add(frame); }
            @Override public int getVideoRotation() { return 0; }
            @Override public ReentrantLock getLock() { return null; }
        });

        viewer.pushFrame(VideoDataProcessor.buildPacket(redBlue(), 8, 4, false, false).getData());
        assertRedBlue(shown.poll(), 8, 4);

        viewer.pushFrame(VideoDataProcessor.buildPacket(redBlue(), 8, 4, true, false).getData());
        assertRedBlue(shown.poll(), 4, 2);
    }
}

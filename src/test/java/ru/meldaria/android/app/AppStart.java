package ru.meldaria.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import ru.meldaria.android.app.activity.MainActivity;

/**
 * Starts the app the way Android does (README, "Start"): the application from the manifest, then
 * MainActivity; runs it for -Dstart.seconds, taps the view named by -Dstart.click after
 * -Dstart.clickAfter seconds, and saves the window to -Dstart.png. The host's part: one back camera
 * whose preview shows a moving block, and a quiet microphone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.DeviceCamera.class)
public class AppStart {

    /** The device camera: remembers the opened camera so that the host can hand it preview frames. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static volatile DeviceCamera opened;

        @Override
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            super.setPreviewCallback(cb);
            opened = this;
        }

        @Override
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
            super.setPreviewCallbackWithBuffer(cb);
            opened = this;
        }

        Camera.Size previewSize() {
            return getParameters().getPreviewSize();
        }
    }

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("start.seconds", 10);
        String click = System.getProperty("start.click");
        int clickAfter = Integer.getInteger("start.clickAfter", 2);
        String png = System.getProperty("start.png", "target/start.png");

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) ((i % 7) - 3);
                return size;
            }
        });

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tick = 0; tick < seconds * 10; tick++) {
            if (click != null && tick == clickAfter * 10) {
                View view = activity.findViewById(activity.getResources().getIdentifier(click, "id",
                        activity.getPackageName()));
                view.performClick();
            }
            feedCamera(tick);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void feedCamera(int tick) {
        DeviceCamera camera = DeviceCamera.opened;
        if (camera == null || !camera.isPreviewing()) return;
        Camera.Size size = camera.previewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        int left = (tick * 8) % Math.max(size.width - 40, 1);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x >= left && x < left + 40 && y > size.height / 3
                        && y < size.height / 3 + 40 ? 230 : 40 + y / 4);
            }
        }
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        camera.invokePreviewCallback(frame);
    }
}

package ru.meldaria.android.app.motion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import ru.meldaria.android.app.DeviceCamera;
import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.service.EyesService;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.BlockScreen;

// Camera frames with a moving block raise MOTION, still frames do not.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class MotionDetectionTest {

    /** NV21 frame, dark, with a bright block of the given place and size. */
    private static byte[] frame(int width, int height, int x, int blockWidth, int blockHeight) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int row = 0; row < blockHeight; row++) {
            Arrays.fill(nv21, row * width + x, row * width + x + blockWidth, (byte) 250);
        }
        return nv21;
    }

    @Test
    public void movingBlockRaisesMotionAndStillFramesDoNot() throws Exception {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.setAppFace(BlockScreen.BABY_BLOCK);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        DeviceCamera.opened.clear();
        Robolectric.buildService(EyesService.class).create();
        final List<BabyEvent> events = new CopyOnWriteArrayList<BabyEvent>();
        VideoDataProcessor processor = new VideoDataProcessor(app, (event, value) -> events.add(event));
        processor.start();
        for (int i = 0; i < 600 && (DeviceCamera.last() == null || !DeviceCamera.last().isPreviewing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DeviceCamera camera = DeviceCamera.last();
        Camera.Size size = camera.previewSize();
        int w = size.width;
        int h = size.height;
        byte[] still = frame(w, h, w / 4, w / 8, h / 2);

        // the first 3 s only settle the detector
        for (int i = 0; i < 5; i++) camera.invokePreviewCallback(still);
        Thread.sleep(3100);
        for (int i = 0; i < 10; i++) camera.invokePreviewCallback(still);
        assertTrue(events.isEmpty());

        for (int i = 0; i < 10; i++) {
            camera.invokePreviewCallback(frame(w, h, i % 8 * (w / 8), w / 8, i % 2 == 0 ? h / 8 : h / 2));
        }
        for (int i = 0; i < 300 && !events.contains(BabyEvent.MOTION); i++) {
            Thread.sleep(100);
        }
        processor.stop();
        assertTrue(events.contains(BabyEvent.MOTION));
    }
}

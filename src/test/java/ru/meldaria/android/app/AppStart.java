package ru.meldaria.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.meldaria.android.app.activity.MainActivity;

/**
 * Starts the app the way Android does (README, "Start"): the application from the manifest, then
 * MainActivity; runs it for -Dstart.seconds, taps the views named by -Dstart.click (id[@second],...;
 * -Dstart.clickAfter seconds when no second is given), and saves the window to -Dstart.png. The
 * host's part: the system creating, starting and destroying the services the app starts and stops,
 * one back camera whose preview shows a moving block, a quiet microphone, the GL thread and GPU
 * that put what the app draws into its GL view, the battery (-Dstart.battery percent), the sound
 * output and the Wi-Fi network's name (-Dstart.wifi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class, AppStart.DeviceGLThread.class, AppStart.DeviceGpu.class,
        AppStart.DeviceTexture.class, AppStart.DeviceSound.class})
public class AppStart {

    /**
     * The device's GL thread (no EGL here): calls the renderer as GLSurfaceView's GLThread does,
     * continuously.
     */
    @Implements(GLSurfaceView.class)
    public static class DeviceGLThread extends ShadowGLSurfaceView {
        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            View view = realView;
            Thread thread = new Thread(() -> {
                try {
                    while (view.getWidth() == 0) Thread.sleep(100);
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                    while (view.isAttachedToWindow()) renderer.onDrawFrame(null);
                } catch (InterruptedException e) {
                    return;
                }
            }, "GLThread");
            thread.setDaemon(true);
            thread.start();
        }

        @Implementation
        protected void setRenderMode(int renderMode) {
        }
    }

    /** The device's GPU: keeps the quad, matrix and texture the app drew last, shown in the GL view. */
    @Implements(GLES20.class)
    public static class DeviceGpu extends ShadowGLES20 {
        static volatile Bitmap texture;
        static final float[] mvp = new float[16];
        static final float[][] quad = new float[2][]; // texture coordinates, positions

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value,
                int offset) {
            System.arraycopy(value, offset, mvp, 0, 16);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
                int stride, Buffer ptr) {
            float[] values = new float[size * 4];
            ((FloatBuffer) ptr).duplicate().get(values);
            quad[size - 2] = values;
        }
    }

    @Implements(GLUtils.class)
    public static class DeviceTexture {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            DeviceGpu.texture = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * The device's sound output: a sound that restarts itself (looping, or sought while playing) keeps
     * one pending playback event, the one that handleMessage schedules after the restart; a looping
     * sound that the app has stopped is not restarted by its last event.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceSound extends ShadowMediaPlayer {
        private boolean starting;

        @Implementation
        @Override
        protected void start() {
            starting = true;
            super.start();
            starting = false;
        }

        @Override
        public void doStart() {
            super.doStart();
            if (starting) return;
            getHandler().removeMessages(MEDIA_EVENT);
            if (getState() != State.STARTED) doStop();
        }
    }

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("start.seconds", 10);
        String[] clicks = System.getProperty("start.click", "").split(",");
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

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("start.battery", 80));
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + System.getProperty("start.wifi", "HomeWifi") + "\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network.SSID);
        shadowOf(info).setNetworkId(wifi.addNetwork(network));
        shadowOf(wifi).setConnectionInfo(info);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tick = 0; tick < seconds * 10; tick++) {
            for (String click : clicks) {
                String[] at = click.split("@");
                if (!click.isEmpty() && tick == (at.length > 1 ? Integer.parseInt(at[1]) : clickAfter) * 10) {
                    activity.findViewById(activity.getResources().getIdentifier(at[0], "id",
                            activity.getPackageName())).performClick();
                }
            }
            runServices(shadowOf(activity.getApplication()));
            feedCamera(tick);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        GLSurfaceView surface = find(window, GLSurfaceView.class);
        if (surface != null && surface.isShown() && DeviceGpu.quad[1] != null) {
            showGl(canvas, surface, DeviceGpu.texture);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The GPU's part: the textured quad through the app's matrix onto the GL view's rectangle. */
    private static void showGl(Canvas canvas, View surface, Bitmap texture) {
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        float[] src = new float[8];
        float[] dst = new float[8];
        float[] clip = new float[4];
        for (int i = 0; i < 4; i++) {
            float[] p = DeviceGpu.quad[1];
            android.opengl.Matrix.multiplyMV(clip, 0, DeviceGpu.mvp, 0, new float[] {p[i * 3], p[i * 3 + 1],
                    p[i * 3 + 2], 1}, 0);
            dst[i * 2] = at[0] + (clip[0] / clip[3] + 1) / 2 * surface.getWidth();
            dst[i * 2 + 1] = at[1] + (1 - clip[1] / clip[3]) / 2 * surface.getHeight();
            src[i * 2] = DeviceGpu.quad[0][i * 2] * texture.getWidth();
            src[i * 2 + 1] = DeviceGpu.quad[0][i * 2 + 1] * texture.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        canvas.save();
        canvas.clipRect(at[0], at[1], at[0] + surface.getWidth(), at[1] + surface.getHeight());
        canvas.drawBitmap(texture, matrix, null);
        canvas.restore();
    }

    private static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /** The system's part of startService and stopService. */
    @SuppressWarnings("unchecked")
    private void runServices(ShadowApplication app) throws ClassNotFoundException {
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name),
                        intent).create());
            }
            services.get(name).startCommand(0, services.size());
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
    }

    private static void feedCamera(int tick) {
        DeviceCamera camera = DeviceCamera.last();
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

package ru.meldaria.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import mobi.melmevia.bm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.DeviceCamera;
import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.fragment.ParentsBlockFragment;
import ru.meldaria.android.app.fragment.ParentsBlockSettingsFragment;
import ru.meldaria.android.app.fragment.ParentsCameraFragment;
import ru.meldaria.android.app.motion.FrameTarget;
import ru.meldaria.android.app.motion.ScaleListener;
import ru.meldaria.android.app.servo.ServoProcessor;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.player.PlaylistPlayer.RepeatMode;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SyncMode;

/**
 * Both phones in one app: the parents' commands reach the baby block through the UPnP stack they
 * share (the baby's device is found in its registry and the action runs on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MeldariaApplication.class, shadows = DeviceCamera.class)
public class BlockServicesTest {

    private MeldariaApplication app;
    private AndroidUpnpServiceImpl upnp;
    private ParentsBlockService parents;
    private BabyBlockService baby;
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        // as in a new process, the baby knows no parents yet
        BabyBlockService.parentsService = null;
        app.setConnectionType(SyncMode.WIFI_ONLY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        DeviceCamera.opened.clear();
        microphone((short) 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        Robolectric.buildService(EyesService.class).create();
        parents = Robolectric.buildService(ParentsBlockService.class).create().get();
        parents.start();
        baby = Robolectric.buildService(BabyBlockService.class).create().get();
        baby.start();
        // the Wi-Fi Direct offer (a dialog 7 s after start) is not part of these jobs
        app.cancelWifiDirectCheck();
        awaitLink();
    }

    /** Commands wait until the baby's camera is up: while it opens, the device answers slowly. */
    private void awaitLink() throws InterruptedException {
        await(() -> parents.babyBlockService != null && parents.isBusy() && baby.getStateInfo().getCameraActive());
    }

    @After
    public void tearDown() {
        baby.stop();
        parents.stop();
        upnp.onDestroy();
    }

    /**
     * The app's MainActivity on the baby's face (a parents face would stop the baby block that
     * runs in this same app); the parents block, which it stops as the other role, starts again.
     */
    private MainActivity mainActivity() throws InterruptedException {
        app.saveBoolean("first-sign-up", false);
        app.setAppFace(BlockScreen.BABY_BLOCK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !parents.isStarted());
        parents.start();
        awaitLink();
        return activity;
    }

    private static void show(MainActivity activity, Fragment screen) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_body_fragment_placeholder, screen).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The parents' controls reach the baby block (each
    // setting is stored when the baby answers); the baby's settings come back; the unplug is stored.
    @Test
    public void parentsControlsReachTheBaby() throws Exception {
        MainActivity activity = mainActivity();
        show(activity, new ParentsBlockSettingsFragment());
        boolean keepOn = app.loadBoolean("$always-be-keep-screen-on$", false);
        click(activity, R.id.settings_screen_$always_be_keep_screen_on$_button);
        await(() -> app.loadBoolean("$always-be-keep-screen-on$", keepOn) != keepOn);

        show(activity, new ParentsCameraFragment());
        click(activity, R.id.parents_block_camera_fragment_$240p$_button);
        await(() -> "C240P".equals(app.loadString("$video-mode$", "")));
        click(activity, R.id.parents_block_camera_fragment_$motion_detector_sensitivity_increase$_button);
        click(activity, R.id.parents_block_camera_fragment_$switch_camera$_button);
        click(activity, R.id.parents_block_camera_fragment_$sound_mute_video$_button);
        await(() -> app.loadInt("$motion-detector-sensitivity-delta$", 0) == 1);
        await(() -> app.loadInt("$camera-for-motion-detection$", 0) == 1);
        assertTrue(app.isMicMuted());

        // The parents read the baby phone's settings (here its number of cameras) into their own
        app.saveInt("$baby-block-device-number-of-cameras$", 0);
        parents.requestDeviceInfo();
        await(() -> app.loadInt("$baby-block-device-number-of-cameras$", 0) == 2);

        // The charger unplugged at the baby phone is stored
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.loadLong("$power-disconnected-time$", 0) > 0);
    }

    @Test
    public void lullabyCommandPlaysThePlaylistOnTheBaby() throws Exception {
        String song = "android.resource://" + app.getPackageName() + "/raw/twinkle_twinkle_little_star";
        DataSource source = DataSource.toDataSource(app, Uri.parse(song));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));

        parents.playSongUris(new String[] {song}, RepeatMode.REPEAT_ALL, null, null);

        await(() -> players.stream().anyMatch(
                player -> player.getState() == ShadowMediaPlayer.State.STARTED && source.equals(player.getDataSource())));
    }

    // The parents home screen's asleep / awake / fed buttons are logged on both phones.
    @Test
    public void sleepAndFeedingTappedOnTheParentsHomeAreLoggedOnBothPhones() throws Exception {
        final List<Integer> logged = new CopyOnWriteArrayList<>();
        app.getHistoryDatabase().addListener(event -> logged.add(event.getEventCode()));
        MainActivity activity = mainActivity();
        show(activity, new ParentsBlockFragment());

        click(activity, R.id.parents_block_fragment_$sleep$_button);
        await(() -> count(logged, BabyEvent.START_BABY_SLEEP) == 2);
        click(activity, R.id.parents_block_fragment_$awake$_button);
        await(() -> count(logged, BabyEvent.END_BABY_SLEEP) == 2);
        click(activity, R.id.parents_block_fragment_$eat$_button);
        await(() -> count(logged, BabyEvent.BABY_EAT) == 2);
    }

    @Test
    public void playCameraMakesTheBabySendFrames() throws Exception {
        final AtomicReference<Bitmap> shown = new AtomicReference<>();
        MediaStreamRedirector redirector = parents.getVideoStreamer();
        redirector.setRenderTarget(new FrameTarget() {
            @Override
            public void setFrame(Bitmap frame) {
                shown.set(frame);
            }

            @Override
            public int getVideoRotation() {
                return 0;
            }

            @Override
            public ReentrantLock getLock() {
                return null;
            }
        });
        redirector.start();

        parents.playCamera(0, redirector.getUrl());

        await(() -> {
            for (DeviceCamera camera : DeviceCamera.opened) {
                if (camera.isPreviewing()) {
                    Camera.Size size = camera.previewSize();
                    camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                }
            }
            return shown.get() != null;
        });
        assertEquals(640, shown.get().getWidth());
        assertEquals(480, shown.get().getHeight());
    }

    @Test
    public void listenMicCarriesBabySamples() throws Exception {
        microphone((short) 3000);
        final AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
            for (byte b : data) if (b != 0) heard.set(true);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        MediaRenderer renderer = parents.getMediaRenderer();
        renderer.start();

        parents.listenMic(0, renderer.getStreamUrl());

        try {
            await(heard::get);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void cryingWithTheParentsUnreachableDialsTheAlertNumber() throws Exception {
        final AtomicBoolean stored = new AtomicBoolean();
        parents.setAlertPhoneNumber("+1 555-0100", value -> stored.set(true), null);
        await(stored::get);
        Field alerts = BabyBlockService.class.getDeclaredField("alertHandler");
        alerts.setAccessible(true);

        // the baby block can not reach the parents block: its device is not in the registry
        ((ScaleListener) alerts.get(baby)).onScale(BabyEvent.CRY, 1f);

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://+15550100", call.getDataString());
        // one call for one cry
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // An event that the baby logs before it has found the parents reaches them once found.
    @Test
    public void eventLoggedBeforeTheParentsAreFoundReachesThem() throws Exception {
        final List<Integer> logged = new CopyOnWriteArrayList<>();
        app.getHistoryDatabase().addListener(event -> logged.add(event.getEventCode()));

        baby.logEventValue(BabyEvent.AMBIENT_TEMPERATURE.ordinal(), 21f);
        // the parents block, started again, puts its device back where the baby looks for it
        parents.stop();
        parents.start();

        await(() -> count(logged, BabyEvent.AMBIENT_TEMPERATURE) > 0);
    }

    // The light is the torch of the active back camera alone, the screen stays dark; a
    // camera switch opens the other camera without waiting out the 15 s allowed to the release.
    @Test
    public void lightAndCameraSwitchAtTheBaby() throws Exception {
        final List<Boolean> screenLight = new CopyOnWriteArrayList<>();
        baby.setLightControlEmulator(new ServoProcessor.LightControl() {
            @Override
            public void lightOn() {
                screenLight.add(true);
            }

            @Override
            public void lightOff() {
                screenLight.add(false);
            }

            @Override
            public void screenOn() {
            }

            @Override
            public void screenOff() {
            }
        });
        final EyesService eyes = app.getService(EyesService.class);
        baby.setEnableLight2(true);
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(eyes.getParameters().getFlashMode()));
        baby.setEnableLight2(false);
        await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(eyes.getParameters().getFlashMode()));
        assertFalse(screenLight.contains(true));

        long start = System.currentTimeMillis();
        eyes.switchCamera();
        assertTrue(System.currentTimeMillis() - start < TimeUnit.SECONDS.toMillis(10));
        await(() -> eyes.getActiveCameraId() == 1);
    }

    private static int count(List<Integer> logged, BabyEvent event) {
        int n = 0;
        for (int code : logged) if (code == event.ordinal()) n++;
        return n;
    }

    /** A microphone that gives samples of the given level at 44.1 kHz. */
    private static void microphone(final short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? level : -level);
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}

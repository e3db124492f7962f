package ru.meldaria.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.player.PlaylistPlayer.RepeatMode;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.SyncMode;

/**
 * Both phones in one app: the parents' commands reach the baby block through the UPnP stack they
 * share (the baby's device is found in its registry and the action runs on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockServicesTest.DeviceCamera.class)
public class BlockServicesTest {

    /** Remembers the camera whose preview runs, so that the test hands it frames. */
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
    }

    private MeldariaApplication app;
    private ParentsBlockService parents;
    private BabyBlockService baby;
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.setConnectionType(SyncMode.WIFI_ONLY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        DeviceCamera.opened = null;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        Robolectric.buildService(EyesService.class).create();
        parents = Robolectric.buildService(ParentsBlockService.class).create().get();
        parents.start();
        baby = Robolectric.buildService(BabyBlockService.class).create().get();
        baby.start();
        await(() -> parents.babyBlockService != null);
    }

    @After
    public void tearDown() {
        baby.stop();
        parents.stop();
    }

    @Test
    public void lullabyCommandPlaysThePlaylistOnTheBaby() throws Exception {
        String song = "android.resource://" + app.getPackageName() + "/raw/twinkle_twinkle_little_star";
        DataSource source = DataSource.toDataSource(app, Uri.parse(song));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));

        parents.playSongUris(new String[] {song}, RepeatMode.REPEAT_ALL, null, null);

        await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(source, players.get(0).getDataSource());
    }

    @Test
    public void sleepStartAndEndAreLoggedOnBothPhones() throws Exception {
        parents.startBabySleep();
        await(() -> count(BabyEvent.START_BABY_SLEEP) == 2);
        parents.endBabySleep();
        await(() -> count(BabyEvent.END_BABY_SLEEP) == 2);
    }

    @Test
    public void playCameraMakesTheBabySendFrames() throws Exception {
        final AtomicBoolean shown = new AtomicBoolean();
        MediaStreamRedirector redirector = parents.getVideoStreamer();
        redirector.setFirstFrameCallback(() -> shown.set(true));
        redirector.start();

        parents.playCamera(0, redirector.getUrl());

        await(() -> {
            DeviceCamera camera = DeviceCamera.opened;
            if (camera != null && camera.isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            }
            return shown.get();
        });
    }

    @Test
    public void listenMicCarriesBabySamples() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 3000 : -3000);
                return size;
            }
        });
        final AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
            for (byte b : data) if (b != 0) heard.set(true);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        MediaRenderer renderer = parents.getStatusNotifier();
        renderer.start();

        parents.listenMic(0, renderer.getStreamUrl());

        try {
            await(heard::get);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private int count(BabyEvent event) {
        return app.getAppModule().getEvents(10, 0, EnumSet.of(event)).size();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

package ru.meldaria.android.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.video.VideoModeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.history.EventCategory;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.model.BabyEvent;

// J2-J6, J22-J26, J29, J36-J38: the screens and their controls, used through MainActivity.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /** The parents service, recording the commands the screens send before sending them. */
    public static class RecordingService extends ParentsBlockService {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void setLightEnabled(boolean enabled) {
            calls.add("light " + enabled);
            super.setLightEnabled(enabled);
        }

        @Override
        public void switchCamera(ActionInvocationProcessor.ResultCallback callback) {
            calls.add("switch-camera");
            super.switchCamera(callback);
        }

        @Override
        public void setVideoMode(VideoModeType mode, ActionInvocationProcessor.ResultCallback callback, ActionInvocationProcessor.InvocationCallback error) {
            calls.add("video-mode " + mode.getKey());
            super.setVideoMode(mode, callback, error);
        }

        @Override
        public void setMotionDetectorSensitivityDelta(int delta, ActionInvocationProcessor.ResultCallback callback, ActionInvocationProcessor.InvocationCallback error) {
            calls.add("sensitivity " + delta);
            super.setMotionDetectorSensitivityDelta(delta, callback, error);
        }

        @Override
        public void muteMic(int micId) {
            calls.add("mute");
            super.muteMic(micId);
        }

        @Override
        public void listenMic(int micId, String address) {
            calls.add("listen");
            super.listenMic(micId, address);
        }

        @Override
        public void setAlwaysBeKeepScreenOn(boolean enabled, ActionInvocationProcessor.ResultCallback callback, ActionInvocationProcessor.InvocationCallback error) {
            calls.add("keep-screen-on " + enabled);
            super.setAlwaysBeKeepScreenOn(enabled, callback, error);
            // The baby phone's answer.
            callback.onValue(enabled);
        }
    }

    private MainActivity activity;

    private MeldariaApplication app() {
        return (MeldariaApplication) activity.getApplicationContext();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            idle(100);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentByTag("main_body_fragment_tag");
    }

    private void startAsParents() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        click(R.id.select_parent_block_button);
    }

    private RecordingService parentsService() {
        return Robolectric.buildService(RecordingService.class).create().get();
    }

    /** Stores an event as the history database stores one that happened at the given time. */
    private void storeEvent(BabyEvent type, long time) {
        app().getAppModule().getWritableDatabase().execSQL(
                "INSERT INTO events (time, delta, event_class, ext1, rare) VALUES (?, 0, ?, 0, 0)",
                new Object[] {time, type.ordinal()});
    }

    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void clearEvents() {
        app().getAppModule().getWritableDatabase().delete("events", null, null);
    }

    @Test
    public void parentsFooterShowsEachTab() {
        startAsParents();
        assertTrue(body() instanceof ParentsBlockFragment);
        click(R.id.main_footer_fragment_$camera$_button);
        assertTrue(body() instanceof ParentsCameraFragment);
        click(R.id.main_footer_fragment_$diagram$_button);
        assertTrue(body() instanceof SleepChartFragment);
        click(R.id.main_footer_fragment_$history$_button);
        assertTrue(body() instanceof StatFragment);
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof ParentsBlockSettingsFragment);
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof ParentsBlockFragment);
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof ParentsBlockSettingsFragment);
        click(R.id.main_header_fragment_$on$_button);
        assertTrue(body() instanceof FirstScreenFragment);
    }

    @Test
    public void babyFooterOpensAndClosesSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        click(R.id.select_baby_block_button);
        assertTrue(body() instanceof BabyBlockFragment);
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof ParentsBlockSettingsFragment);
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof BabyBlockFragment);
    }

    @Test
    public void settingsToggleIsStoredAndSent() throws Exception {
        RecordingService service = parentsService();
        startAsParents();
        click(R.id.main_footer_fragment_$settings$_button);
        boolean before = app().loadBoolean("$always-be-keep-screen-on$", false);
        click(R.id.settings_screen_$always_be_keep_screen_on$_button);
        assertTrue(service.calls.contains("keep-screen-on " + !before));
        assertEquals(!before, app().loadBoolean("$always-be-keep-screen-on$", before));

        clearEvents();
        storeEvent(BabyEvent.MOTION, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        storeEvent(BabyEvent.CRY, System.currentTimeMillis());
        click(R.id.settings_activity_$clear_history_database$_button);
        settle(1000);
        assertEquals(1, app().getAppModule().getEvents(10, 0, Collections.<BabyEvent>emptySet()).size());
    }

    @Test
    public void cameraControlsCommandTheParentsService() throws Exception {
        RecordingService service = parentsService();
        startAsParents();
        click(R.id.main_footer_fragment_$camera$_button);
        settle(1500);
        service.calls.clear();
        click(R.id.parents_block_camera_fragment_$switch_camera$_button);
        click(R.id.parents_block_camera_fragment_$light$_button);
        click(R.id.parents_block_camera_fragment_$240p$_button);
        click(R.id.parents_block_camera_fragment_$black_and_wite_mode$_button);
        click(R.id.parents_block_camera_fragment_$motion_detector_sensitivity_increase$_button);
        click(R.id.parents_block_camera_fragment_$sound_mute_video$_button);
        assertTrue(service.calls.toString(), service.calls.contains("switch-camera"));
        assertTrue(service.calls.toString(), service.calls.contains("light true"));
        assertTrue(service.calls.toString(), service.calls.contains("video-mode C240P"));
        assertTrue(service.calls.toString(), service.calls.contains("sensitivity 1"));
        assertTrue(service.calls.toString(), service.calls.contains("mute"));
    }

    @Test
    public void chartDrawsTheEventsOfThePeriod() throws Exception {
        startAsParents();
        clearEvents();
        long today = startOfToday();
        long time = today + (System.currentTimeMillis() - today) / 2;
        storeEvent(BabyEvent.MOTION, time);
        storeEvent(BabyEvent.MOTION, today - TimeUnit.HOURS.toMillis(1));
        click(R.id.main_footer_fragment_$diagram$_button);
        settle(2000);
        SleepChartFragment chart = (SleepChartFragment) body();
        List<double[]> points = chart.motionSeries.getPoints();
        assertEquals(1, points.size());
        assertEquals(time, (long) points.get(0)[0]);

        View view = ((ViewGroup) chart.getView().findViewById(R.id.sleep_chart_view)).getChildAt(0);
        view.layout(0, 0, 480, 320);
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int bar = 0;
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 320; y++) {
                int c = bitmap.getPixel(x, y);
                if (Color.blue(c) > Color.red(c) + 40 && Color.blue(c) > Color.green(c) + 40) bar++;
            }
        }
        assertTrue("motion bar drawn", bar > 20);
    }

    @Test
    public void statisticsListTheStoredEvents() throws Exception {
        startAsParents();
        clearEvents();
        long today = startOfToday();
        storeEvent(BabyEvent.MOTION, today + TimeUnit.MINUTES.toMillis(1));
        storeEvent(BabyEvent.CRY, today + TimeUnit.MINUTES.toMillis(16));
        storeEvent(BabyEvent.MOTION, today - TimeUnit.HOURS.toMillis(1));
        click(R.id.main_footer_fragment_$history$_button);
        settle(2000);
        ListView list = (ListView) body().getView().findViewById(R.id.parents_block_stat_fragment_$stat$_list_view);
        EventCategory supervision = (EventCategory) list.getAdapter().getItem(0);
        assertEquals(TimeUnit.MINUTES.toMillis(15), supervision.getTimestamp());
    }
}

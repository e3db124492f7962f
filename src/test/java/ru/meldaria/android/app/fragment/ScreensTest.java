package ru.meldaria.android.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mobi.melmevia.bm.R;
import mobi.melmevia.util.FlaggedTimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.history.EventCategory;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.motion.VideoSurfaceView;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.Tab;

// The screens and their controls, used through MainActivity.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private MainActivity activity;

    private MeldariaApplication app() {
        return (MeldariaApplication) activity.getApplicationContext();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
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

    /** Stores an event as the history database stores one that happened at the given time. */
    private void storeEvent(BabyEvent type, long time) {
        app().getHistoryDatabase().getWritableDatabase().execSQL(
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
        app().getHistoryDatabase().getWritableDatabase().delete("events", null, null);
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
        back();
        assertTrue(body() instanceof ParentsBlockFragment);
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
        // The panel is the baby's own: the parents' stored tab stays home.
        assertEquals(Tab.NULL.ordinal(), app().loadInt("parents_block_state", Tab.NULL.ordinal()));
        click(R.id.main_footer_fragment_$settings$_button);
        assertTrue(body() instanceof BabyBlockFragment);
        back();
        assertTrue(body() instanceof FirstScreenFragment);
    }

    // The settings clear the history older than a day and show its size after.
    @Test
    public void oldHistoryIsCleared() throws Exception {
        startAsParents();
        click(R.id.main_footer_fragment_$settings$_button);
        clearEvents();
        storeEvent(BabyEvent.MOTION, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        storeEvent(BabyEvent.CRY, System.currentTimeMillis());
        click(R.id.settings_activity_$clear_history_database$_button);
        await(() -> app().getHistoryDatabase().getEvents(10, 0, Collections.<BabyEvent>emptySet()).size() == 1);
        String size = FormatUtils.formatByteSize(app().getHistoryDatabase().getDatabaseSize());
        TextView label = activity.findViewById(R.id.settings_activity_$clear_history_database$_text_view);
        await(() -> label.getText().toString().contains(size));
    }

    // The viewer turns the video by 90 degrees, pauses it one-to-one, shows and hides its
    // buttons, and shows the activity panel with the gauge.
    @Test
    public void viewerControlsTurnTheVideoAndShowThePanels() throws Exception {
        Robolectric.buildService(ParentsBlockService.class).create();
        startAsParents();
        click(R.id.main_footer_fragment_$camera$_button);
        VideoSurfaceView video = activity.findViewById(R.id.video_view);
        int angle = video.getVideoRotation();
        click(R.id.parents_block_camera_fragment_$video_rotation$_button);
        assertEquals((angle + 90) % 360, video.getVideoRotation());
        click(R.id.parents_block_camera_fragment_$one_to_one_mode$_button);
        assertTrue(activity.findViewById(R.id.parents_block_camera_fragment_$one_to_one_mode$_button).isSelected());

        View buttons = activity.findViewById(R.id.parents_block_camera_fragment_$video_buttons$_linear_layout);
        click(R.id.show_hide_video_buttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        click(R.id.show_hide_video_buttons);
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        View panel = activity.findViewById(R.id.parents_block_camera_fragment_$additional_views_placeholder$_linear_layout);
        click(R.id.parents_block_camera_fragment_$show_activity_mode$_button);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(
                R.id.parents_block_camera_fragment_$baby_activity_gauge_placeholder$_frame_layout).getVisibility());
        click(R.id.parents_block_camera_fragment_$additional_views_placeholder$_linear_layout);
        assertEquals(View.INVISIBLE, panel.getVisibility());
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
        await(() -> ((SleepChartFragment) body()).motionSeries.getPoints().size() == 1);
        SleepChartFragment chart = (SleepChartFragment) body();
        List<double[]> points = chart.motionSeries.getPoints();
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
        ListView list = (ListView) body().getView().findViewById(R.id.parents_block_stat_fragment_$stat$_list_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((EventCategory) list.getAdapter().getItem(0)).getTimestamp() == TimeUnit.MINUTES.toMillis(15));
    }

    // The custom dates are built again for a new view of the filter, and an end on the
    // 31st moved to February stays in February.
    @Test
    public void customDatesPickFebruaryInANewFilterView() {
        startAsParents();
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        app().saveDate("$data_filter_horizon0$", date.getTime());
        date.set(Calendar.DAY_OF_MONTH, 31);
        app().saveDate("$data_filter_horizon1$", date.getTime());
        for (String picker : new String[] {"day0", "month0", "year0", "day1", "month1", "year1"})
            app().saveInt("$data-filter-custom-dates-" + picker + "-item-position$",
                    picker.startsWith("year") ? 1 : picker.equals("day1") ? 30 : 0);
        app().saveInt("$data-filter-predefined-dates-range-item-position$", 4);
        click(R.id.main_footer_fragment_$diagram$_button);
        Fragment filter = activity.getSupportFragmentManager().findFragmentByTag("$data-filter-fragment-tag$");
        activity.getSupportFragmentManager().beginTransaction().detach(filter).commit();
        idle(1000);
        activity.getSupportFragmentManager().beginTransaction().attach(filter).commit();
        idle(1000);

        ((Spinner) filter.getView().findViewById(R.id.data_filter_custom_dates_month1_spinner)).setSelection(1);
        idle(1000);
        date.setTime(app().loadDate("$data_filter_horizon1$", new Date(0)));
        assertEquals(Calendar.FEBRUARY, date.get(Calendar.MONTH));
        assertEquals(date.getActualMaximum(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    // The camera screen leaves the baby's sound on when it is not muted.
    @Test
    public void cameraScreenKeepsTheSoundOnWhenNotMuted() throws Exception {
        ParentsBlockService service = Robolectric.buildService(ParentsBlockService.class).create().get();
        startAsParents();
        activity.findViewById(R.id.main_footer_fragment_$camera$_button).performClick();
        // the screen connects to the service 100 ms after it opens and reads the mute state at 500 ms
        idle(200);
        for (int i = 0; i < 300 && !service.getMediaRenderer().isListening(); i++) Thread.sleep(100);
        idle(1000);
        assertFalse(activity.findViewById(R.id.parents_block_camera_fragment_$sound_mute_video$_button).isSelected());
        assertTrue(service.getMediaRenderer().isListening());
    }

    // After Home and back, the camera screen's video stream and its alerts run again.
    @Test
    public void cameraScreenStreamsAndAlertsAgainAfterHome() throws Exception {
        final ParentsBlockService service = Robolectric.buildService(ParentsBlockService.class).create().get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        click(R.id.select_parent_block_button);
        click(R.id.main_footer_fragment_$camera$_button);
        await(() -> service.getVideoStreamer().isListening());
        controller.pause().saveInstanceState(new Bundle()).stop();
        idle(1000);
        controller.restart().resume();
        idle(1000);
        assertTrue(service.getVideoStreamer().isListening());
        // a second motion within 10 s taps the vibrator; the bell is off, so no player outlives the test
        app().saveBoolean("$bell-on-motion$", false);
        addEvent(BabyEvent.MOTION);
        addEvent(BabyEvent.MOTION);
        await(() -> shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() > 0);
    }

    /**
     * The device's sound output: the next start fails, as a player in a wrong state does, and a
     * released player throws when it is used again.
     */
    @Implements(MediaPlayer.class)
    public static class SoundFailingOnce extends ShadowMediaPlayer {
        static volatile boolean fail;

        @Implementation
        @Override
        protected void start() {
            if (fail) {
                fail = false;
                throw new IllegalStateException();
            }
            super.start();
        }

        @Implementation
        @Override
        protected void _release() {
            super._release();
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        }
    }

    // A siren, bell or cricket whose player failed once sounds at the next alert.
    @Test
    @Config(shadows = SoundFailingOnce.class)
    public void alertSoundsAgainAfterItsPlayerFailed() throws Exception {
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startAsParents();
        final ParentsBlockAlertFragment home = (ParentsBlockAlertFragment) body();
        Runnable[] alerts = {() -> addEvent(BabyEvent.CRY), () -> addEvent(BabyEvent.MOTION), () -> {
            home.onRemoteDisconnected();
            FlaggedTimerTask cricket = scheduledTask("$cricket-task$");
            cricket.cancel();
            cricket.run();
        }};
        for (Runnable alert : alerts) {
            players.clear();
            SoundFailingOnce.fail = true;
            alert.run();
            await(() -> !SoundFailingOnce.fail);
            alert.run();
            await(() -> players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
        }
    }

    private void addEvent(BabyEvent type) {
        EventRecord record = new EventRecord();
        record.setEventCode(type.ordinal());
        record.setTime(new Date());
        app().getHistoryDatabase().addEvent(record);
    }

    @SuppressWarnings("unchecked")
    private FlaggedTimerTask scheduledTask(String tag) {
        try {
            Field tasks = MeldariaApplication.class.getDeclaredField("scheduledTasks");
            tasks.setAccessible(true);
            return ((Map<String, FlaggedTimerTask>) tasks.get(app())).get(tag);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

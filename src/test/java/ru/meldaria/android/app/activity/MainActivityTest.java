package ru.meldaria.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.android.wifi.ConnectionCallback;
import mobi.melmevia.android.wifi.WifiP2pConnector;
import mobi.melmevia.bm.R;
import mobi.melmevia.util.FlaggedTimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.model.BlockScreen;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The first start shows role selection with the Wi-Fi name and the app version.
    @Test
    public void firstStartShowsRoleSelection() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        MainActivity activity = start();

        assertEquals(BlockScreen.APP_FACE_SELECT, app.getAppFace());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_parent_block_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_baby_block_button).getVisibility());
        assertTrue(text(activity, R.id.first_screen_fragment_$wifi_name$_text_view).contains("HomeNet"));
        assertEquals("1.0", text(activity, R.id.first_screen_fragment_$application_version$_text_view));
    }

    // An unpaid parents session is cut after 10 min 32 s and back at role selection with the
    // expired warning. The test stands in for the 632 s by running the timer's due task.
    @Test
    public void unpaidParentsSessionStopsAfterItsLimit() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.select_parent_block_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockScreen.PARENTS_BLOCK, app.getAppFace());
        long left = app.getTrialStopTime() - System.currentTimeMillis();
        assertTrue("limit " + left, left > 631000 && left <= 632000);

        dueTask("$trial-stop-task$").run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BlockScreen.APP_FACE_SELECT, app.getAppFace());
        assertTrue(app.isTrialWarningShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_parent_block_button).getVisibility());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.first_screen_fragment_$time_expired_warn$_relative_layout).getVisibility());

        // The warning's buy link meets the billing stand-in, which supports no subscriptions.
        TextView warning = activity.findViewById(R.id.first_screen_fragment_$time_expired_warn$_text_view);
        warning.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        warning.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Html.fromHtml(app.getString(R.string.subscribe_not_supported)).toString(),
                warning.getText().toString());
    }

    // The broadcast ru.meldaria.action.SETTINGS switches the role (its receiver is registered
    // by the heavy initialisation, 30 s after the start). Its receiver takes the app's own
    // broadcasts only, and a MainActivity created again registers it again.
    @Test
    public void settingsBroadcastSwitchesTheRole() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        dueTask("$heavy-initialization-task$").run();
        app.sendBroadcast(new Intent("ru.meldaria.action.SETTINGS").putExtra("app_face", "parents_block"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockScreen.PARENTS_BLOCK, app.getAppFace());
        int notExported = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("ru.meldaria.action.SETTINGS")) {
                notExported += receiver.flags & Context.RECEIVER_NOT_EXPORTED;
            }
        }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, notExported);

        first.pause().stop().destroy();
        start();
        dueTask("$heavy-initialization-task$").run();
        app.sendBroadcast(new Intent("ru.meldaria.action.SETTINGS").putExtra("app_face", "app_face_select"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockScreen.APP_FACE_SELECT, app.getAppFace());
    }

    // Unlinked for 7 s, the app offers Wi-Fi Direct in the message dialog; "yes" turns it on.
    @Test
    public void wifiDirectOfferTurnsItOn() throws Exception {
        start();
        app.setAppFace(BlockScreen.PARENTS_BLOCK);
        app.scheduleWifiDirectCheck(new ConnectionCallback() {
            @Override
            public void onPeerConnected(String deviceAddress) {
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        });
        dueTask("$wifi-direct-if-not-linked-after-timeout$").run();

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), dialog.getComponent().getClassName());
        ShowMessageActivity message = Robolectric.buildActivity(ShowMessageActivity.class, dialog).setup().get();
        assertEquals(View.GONE, message.findViewById(R.id.show_message_screen_$ok$_button).getVisibility());
        message.findViewById(R.id.show_message_screen_$yes$_button).performClick();
        assertTrue(app.isUseWifiDirect());
        assertTrue(message.isFinishing());
    }

    // A Wi-Fi Direct connector stopped and started again hears its new channel: the connect to
    // the last peer reports success both times.
    @Test
    public void wifiDirectConnectorStartsAgain() throws Exception {
        final BlockingQueue<String> connected = new LinkedBlockingQueue<String>();
        WifiP2pConnector connector = new WifiP2pConnector(app, new ConnectionCallback() {
            @Override
            public void onPeerConnected(String deviceAddress) {
                connected.add(deviceAddress);
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        }, null);
        connector.start(false, "02:00:00:00:00:01");
        assertEquals("02:00:00:00:00:01", connected.poll(10, TimeUnit.SECONDS));
        connector.stop();
        connector.start(false, "02:00:00:00:00:01");
        assertEquals("02:00:00:00:00:01", connected.poll(10, TimeUnit.SECONDS));
        connector.stop();
    }

    // An uncaught exception restarts MainActivity with the trace, which it saves.
    @Test
    public void crashRestartsWithTheTrace() throws Exception {
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        crashing.join();

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        String saved = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "e.last.txt").toPath()));
        assertTrue(saved, saved.contains("IllegalStateException: boom"));
    }

    // After its timeout (1 h from install) the rate-the-app filter opens once, away from the
    // baby face.
    @Test
    public void negativeReviewFilterOpensOnceAfterItsTimeout() throws Exception {
        MainActivity activity = start();
        dueTask("$show_negative_review_filter_task_id$").run();

        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(NegativeReviewFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertFalse(app.loadBoolean("$not-showed-negative-review-filter$", true));
    }

    // The settings screen opens as the manifest declares it and its OK closes it.
    @Test
    public void settingsScreenOpensAndOkClosesIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_screen_$positive$_button).performClick();
        assertTrue(settings.isFinishing());
    }

    // An unpaid parents session has its interstitial ad task every 3 minutes; no ad is loaded
    // (the stand-in never loads one), so none is shown and the parents screen stays.
    @Test
    public void unpaidParentsGetTheAdScheduleAndNoAdShows() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.select_parent_block_button).performClick();

        dueTask("$add-roller-task-tag$").run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockScreen.PARENTS_BLOCK, app.getAppFace());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private FlaggedTimerTask dueTask(String tag) throws Exception {
        Field tasks = MeldariaApplication.class.getDeclaredField("scheduledTasks");
        tasks.setAccessible(true);
        FlaggedTimerTask task = ((Map<String, FlaggedTimerTask>) tasks.get(app)).get(tag);
        assertTrue(tag + " armed", task != null && task.isActive());
        return task;
    }
}

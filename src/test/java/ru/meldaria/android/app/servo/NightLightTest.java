package ru.meldaria.android.app.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import java.time.Duration;

import mobi.melmevia.bm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.EyesService;

// The light command turns the baby screen's night light on (screen kept bright) and off.
// The screen kept on by its setting stays on when the light goes off.
@RunWith(RobolectricTestRunner.class)
public class NightLightTest {

    // The baby screen takes the light control on another thread once it has the service, and the
    // servo drops a command that finds its queue full, so the command is sent again until the
    // screen answers it, as a parent would tap again.
    private static void light(BabyBlockService baby, Activity activity, boolean on) throws InterruptedException {
        for (int i = 0; i < 150 && screenKeptOn(activity) != on; i++) {
            baby.setEnableLight2(on);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(on, screenKeptOn(activity));
    }

    private static boolean screenKeptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private BabyBlockService baby;

    /** Starts the baby block and its screen, as the baby role's button does. */
    private Activity babyScreen() {
        Robolectric.buildService(EyesService.class).create();
        baby = Robolectric.buildService(BabyBlockService.class).create().get();
        baby.start();
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.select_baby_block_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void lightCommandLightsTheBabyScreen() throws Exception {
        final Activity activity = babyScreen();
        try {
            assertFalse(screenKeptOn(activity));
            light(baby, activity, true);
            light(baby, activity, false);
        } finally {
            baby.stop();
        }
    }

    /** The baby screen's bright wake lock, held while its night light is on. */
    private static boolean nightLightHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && "BabyBlockFragment".equals(shadowOf(lock).getTag()) && lock.isHeld();
    }

    @Test
    public void screenKeptOnBySettingStaysOnAfterTheLight() throws Exception {
        ((MeldariaApplication) RuntimeEnvironment.getApplication()).saveBoolean("$always-be-keep-screen-on$", true);
        final Activity activity = babyScreen();
        try {
            for (boolean on : new boolean[] {true, false}) {
                for (int i = 0; i < 150 && nightLightHeld() != on; i++) {
                    baby.setEnableLight2(on);
                    Thread.sleep(200);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                }
                assertEquals(on, nightLightHeld());
            }
            assertTrue(screenKeptOn(activity));
        } finally {
            baby.stop();
        }
    }
}

package ru.meldaria.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import example.ntp.NtpServer;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.codec.ShortCodec;

// A promo code is checked against the network date (the NTP stand-in runs 3 days ahead of
// this machine's clock), not the device clock.
@RunWith(RobolectricTestRunner.class)
public class PromoCodeActivityTest {

    private final MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
    private NtpServer ntp;

    @Before
    public void startNetworkTime() throws Exception {
        ntp = new NtpServer(0, TimeUnit.DAYS.toMillis(3)).start();
        System.setProperty("ntp.server", "127.0.0.1:" + ntp.getPort());
    }

    @After
    public void stopNetworkTime() {
        System.clearProperty("ntp.server");
        ntp.close();
    }

    @Test
    public void codeIsAcceptedOnlyForTheNetworkDate() throws Exception {
        Calendar device = Calendar.getInstance();
        Calendar network = Calendar.getInstance();
        network.add(Calendar.DAY_OF_YEAR, 3);

        enter(promoCode(device, 7));
        assertEquals(0, app.loadInt("$promo-code1$", -1));
        assertEquals(0, app.loadInt("$promo-code2$", -1));

        enter(promoCode(network, 7));
        assertEquals(ShortCodec.decode(dayCode(network, 0)), app.loadInt("$promo-code1$", 0));
        assertEquals(ShortCodec.decode(dayCode(network, 7)), app.loadInt("$promo-code2$", 0));
        assertEquals(7, app.loadInt("$promo-horizon-in-days$", 0));
        assertEquals(dayCode(network, 0), app.computeActivationCode());
    }

    /** Types the code into the five cells, as a user does, and presses OK. */
    private void enter(String code) throws InterruptedException {
        PromoCodeActivity activity = Robolectric.buildActivity(PromoCodeActivity.class).setup().get();
        for (int i = 0; i < 300 && app.getNetworkTime() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("network time", app.getNetworkTime());
        EditText cell = activity.findViewById(R.id.promo_code_screen_$code0$_edit_text);
        for (char symbol : code.toCharArray()) {
            cell.append(String.valueOf(symbol));
        }
        activity.findViewById(R.id.show_message_screen_$ok$_button).performClick();
    }

    /** The code sold for a stay from the given day to horizon days later. */
    private static String promoCode(Calendar day, int horizonDays) throws Exception {
        return ShortCodec.combine(dayCode(day, 0), dayCode(day, horizonDays));
    }

    /** The day's code: SHA-256 of its year, month, week and day, each rotated both ways. */
    private static String dayCode(Calendar from, int plusDays) throws Exception {
        Calendar day = (Calendar) from.clone();
        day.add(Calendar.DAY_OF_YEAR, plusDays);
        int[] numbers = { day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.WEEK_OF_YEAR), day.get(Calendar.DAY_OF_MONTH) };
        ByteBuffer buffer = ByteBuffer.allocate(256);
        for (int round = 0; round < 8; round++) {
            for (int n : numbers) buffer.putInt(Integer.rotateRight(n, 1));
            for (int n : numbers) buffer.putInt(Integer.rotateLeft(n, 1));
        }
        return ShortCodec.encode(Arrays.hashCode(MessageDigest.getInstance("SHA-256").digest(buffer.array())));
    }
}

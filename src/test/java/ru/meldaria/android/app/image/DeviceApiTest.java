package ru.meldaria.android.app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import example.service.api.ApiServer;
import mobi.melmevia.bm.model.DeviceRecord;
import mobi.melmevia.bm.model.DeviceSettings;
import mobi.melmevia.bm.model.Handle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;

// The device registers with the app's server, its settings are stored there, and the
// settings fetched at start land in the preferences.
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0);
        server.start();
        System.setProperty("server.api.service.example", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("server.api.service.example");
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static TaskCallback into(final AtomicReference<Object> result) {
        return new TaskCallback() {
            @Override
            public void onResult(Object value) {
                result.set(value);
            }
        };
    }

    @Test
    public void registerPutAndFetchReachTheServer() throws Exception {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        int[] identity = DeviceUtils.getIdentity(app);

        AtomicReference<Object> registered = new AtomicReference<Object>();
        TaskScheduler.registerDevice(app, into(registered), identity);
        await(() -> registered.get() != null);
        long id = ((DeviceRecord) registered.get()).getDeviceId();
        assertTrue(id > 0);

        DeviceSettings settings = new DeviceSettings();
        settings.setIdentity(identity);
        settings.setCryDetectorSensitivityDelta(2);
        settings.setAlertPhoneNumber("5550100");
        AtomicReference<Object> handle = new AtomicReference<Object>();
        TaskScheduler.putDevice(app, into(handle), settings);
        await(() -> handle.get() != null);
        assertEquals(id, ((Handle) handle.get()).getValue());

        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> app.loadInt("$cry-detector-sensitivity-delta$", 0) == 2);
        assertEquals("5550100", app.loadString("$settings-activity-alert-phone-number$", ""));
    }
}

package ru.meldaria.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import example.service.api.RelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.model.SyncMode;

// With no local link (no UPnP stack), the parents' status poll goes through the relay stand-in
// to the baby block, and the baby's answer comes back; with UPnP back, the relay is left.
@RunWith(RobolectricTestRunner.class)
public class RelayLinkTest {

    private RelayServer relay;
    private ParentsBlockService parents;
    private BabyBlockService baby;
    private AndroidUpnpServiceImpl upnp;

    @Before
    public void setUp() throws Exception {
        relay = new RelayServer(0);
        relay.start();
        System.setProperty("relay.server", "localhost:" + relay.getPort());
        ((MeldariaApplication) RuntimeEnvironment.getApplication()).setConnectionType(SyncMode.WIFI_PLUS_INTERNET);
    }

    @After
    public void tearDown() throws Exception {
        if (baby != null) baby.stop();
        if (parents != null) parents.stop();
        if (upnp != null) upnp.onDestroy();
        relay.stop();
        System.clearProperty("relay.server");
    }

    @Test
    public void statusPollAndItsReplyCrossTheRelay() throws Exception {
        parents = Robolectric.buildService(ParentsBlockService.class).create().get();
        parents.start();
        baby = Robolectric.buildService(BabyBlockService.class).create().get();
        baby.start();

        final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        Object reply = null;
        while (!(reply instanceof String) && System.currentTimeMillis() < deadline) {
            parents.ping2(new ActionInvocationProcessor.ResultCallback() {
                @Override
                public void onValue(Object value) {
                    replies.add(value);
                }
            }, null);
            shadowOf(Looper.getMainLooper()).idle();
            reply = replies.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(StateInfo.encode(StateInfo.EMPTY), reply);
        assertTrue(baby.isInternetConnected());

        // and back: once the local network carries UPnP, the parents find the baby there and
        // leave the relay
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        while (!(parents.isBusy() && !parents.isInternetConnected()) && System.currentTimeMillis() < deadline + 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(parents.isBusy());
        assertFalse(parents.isInternetConnected());
    }
}

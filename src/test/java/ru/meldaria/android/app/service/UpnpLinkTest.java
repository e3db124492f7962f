package ru.meldaria.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.LocalService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.fragment.ParentsBlockAlertFragment;
import ru.meldaria.android.app.upnp.BabyBlock;
import ru.meldaria.android.app.upnp.StateInfo;

// J16, J19: two UPnP stacks on loopback; the parents block finds the baby block, its light command and
// its status ping reach the baby's BabyBlock and come back; the baby's going away is told.
@RunWith(RobolectricTestRunner.class)
@Config(application = MeldariaApplication.class)
public class UpnpLinkTest {

    private AndroidUpnpServiceImpl babyUpnp;
    private AndroidUpnpServiceImpl parentsUpnp;

    @After
    public void tearDown() {
        if (parentsUpnp != null) parentsUpnp.onDestroy();
        if (babyUpnp != null) babyUpnp.onDestroy();
    }

    @Test
    public void parentsReachBabyBlock() throws Exception {
        babyUpnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        BabyBlockService bbs = Robolectric.buildService(BabyBlockService.class).create().get();
        bbs.start();
        LocalService<?> babyService = null;
        for (int i = 0; i < 300 && babyService == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            if (babyUpnp.getRegistry().getLocalDevice(BabyBlock.BABY_BLOCK_UDN, true) != null)
                babyService = babyUpnp.getRegistry().getLocalDevice(BabyBlock.BABY_BLOCK_UDN, true)
                        .findService(BabyBlock.BABY_BLOCK_SERVICE_TYPE);
        }
        assertNotNull(babyService);
        BabyBlock babyBlock = (BabyBlock) babyService.getManager().getImplementation();

        // A second phone: from here on the application hands out the parents' UPnP stack
        parentsUpnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        ParentsBlockService pbs = Robolectric.buildService(ParentsBlockService.class).create().get();
        pbs.start();
        for (int i = 0; i < 300 && pbs.babyBlockService == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertNotNull(pbs.babyBlockService);

        assertFalse(babyBlock.getEnableLight());
        pbs.setLightEnabled(true);
        for (int i = 0; i < 300 && !babyBlock.getEnableLight(); i++)
            Thread.sleep(100);
        assertTrue(babyBlock.getEnableLight());
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        assertTrue(pbs.ping22(replies::add, invocation -> replies.add("failed")));
        Object reply = replies.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(reply), reply instanceof ActionInvocation);
        assertEquals(bbs.getSongsUris2(), StateInfo.parse(String.valueOf(
                ((ActionInvocation<?>) reply).getOutput("SongsUris2").getValue())));

        // J19: the parents' home screen is told that the link is up, then that the baby phone has
        // gone from the network (the cricket is armed)
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.select_parent_block_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ParentsBlockAlertFragment home = (ParentsBlockAlertFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("main_body_fragment_tag");
        for (int i = 0; i < 300 && !home.isRemoteActive(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(home.isRemoteActive());
        assertFalse(app.isRestartPending());
        babyUpnp.onDestroy();
        babyUpnp = null;
        for (int i = 0; i < 300 && !app.isRestartPending(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(app.isRestartPending());
        assertFalse(home.isRemoteActive());
        pbs.stop();
        bbs.stop();
    }
}

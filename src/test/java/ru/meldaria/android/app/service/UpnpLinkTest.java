package ru.meldaria.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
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
import org.teleal.cling.transport.impl.netty.StreamClientConfigurationImpl;
import org.teleal.cling.transport.impl.netty.StreamClientImpl;
import org.teleal.cling.transport.impl.netty.UpnpStreamServerHandler;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.fragment.ParentsBlockAlertFragment;
import ru.meldaria.android.app.upnp.BabyBlock;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.model.BlockScreen;

// Two UPnP stacks on loopback; the parents block finds the baby block, its light command and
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
        assertTrue(pbs.ping2(replies::add, invocation -> replies.add("failed")));
        Object reply = replies.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(reply), reply instanceof ActionInvocation);
        assertEquals(bbs.getStateInfo(), StateInfo.parse(String.valueOf(
                ((ActionInvocation<?>) reply).getOutput("SongsUris2").getValue())));

        // The parents' home screen is told that the link is up, then that the baby phone has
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

    // A request that the other end accepts and never answers (as a server does while its app is at
    // role selection) ends after the client's 5-s socket timeout with no response.
    @Test
    public void unansweredRequestEndsAtTheSocketTimeout() throws Exception {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.setAppFace(BlockScreen.PARENTS_BLOCK);
        final StreamClientImpl client = new StreamClientImpl(new StreamClientConfigurationImpl(), app);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.GET,
                    URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/dev.xml"));
            Future<StreamResponseMessage> response = executor.submit(() -> client.sendRequest(request));
            try (Socket accepted = silent.accept()) {
                assertNull(response.get(20, TimeUnit.SECONDS));
            }
        } finally {
            executor.shutdownNow();
        }
    }

    // A request the UPnP stack does not serve, or one on a connection whose app went to role
    // selection, is never routed: its pooled body is freed all the same.
    @Test
    public void unroutedRequestsAreFreed() {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.setAppFace(BlockScreen.BABY_BLOCK);
        EmbeddedChannel channel = new EmbeddedChannel(new UpnpStreamServerHandler(null, app));
        ByteBuf body = PooledByteBufAllocator.DEFAULT.buffer().writeBytes(new byte[] {1, 2, 3});
        channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/dev.xml", body));
        assertEquals(0, body.refCnt());

        channel = new EmbeddedChannel(new UpnpStreamServerHandler(null, app));
        app.setAppFace(BlockScreen.APP_FACE_SELECT);
        body = PooledByteBufAllocator.DEFAULT.buffer().writeBytes(new byte[] {1, 2, 3});
        channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/dev.xml", body));
        assertEquals(0, body.refCnt());
    }
}

package ru.meldaria.android.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import example.service.api.RelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.frame.FrameData;
import ru.meldaria.android.app.motion.FrameTarget;
import ru.meldaria.android.app.service.message.Message2;
import ru.meldaria.android.app.service.message.Ping;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;

// The relay channel with the RelayServer stand-in on this machine: the other phone absent, and
// the baby's camera frames on their way to the parents' viewer.
@RunWith(RobolectricTestRunner.class)
public class FrameSinkTest {

    private RelayServer relay;
    private FrameSink parents;
    private FrameSink baby;

    /** Records what a phone's channel reports. */
    static class Events implements FrameSinkListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final BlockingQueue<String> rejected = new LinkedBlockingQueue<String>();
        MediaStreamRedirector viewer;

        @Override public void onData(byte[] data) { viewer.pushFrame(data); }
        @Override public void onCommand(Message2 msg) { }
        @Override public void onRejected(byte[] data) { rejected.add(new String(data)); }
        @Override public void onConnected() { connected.countDown(); }
        @Override public void onDisconnected() { }
    }

    @Before
    public void startRelay() throws Exception {
        relay = new RelayServer(0);
        relay.start();
        System.setProperty("relay.server", "localhost:" + relay.getPort());
    }

    @After
    public void stopAll() throws Exception {
        if (parents != null) parents.stop();
        if (baby != null) baby.stop();
        relay.stop();
        System.clearProperty("relay.server");
    }

    private FrameSink connect(Events events) throws InterruptedException {
        FrameSink sink = new FrameSink((MeldariaApplication) RuntimeEnvironment.getApplication(), events);
        sink.start();
        assertTrue(events.connected.await(30, TimeUnit.SECONDS));
        return sink;
    }

    @Test
    public void absentPhoneIsReportedAndTheRequestEnds() throws Exception {
        Events parentsEvents = new Events();
        parents = connect(parentsEvents);

        final CountDownLatch noReply = new CountDownLatch(1);
        parents.send(new Ping(), null, new FrameSink.DoneCallback() {
            @Override public void onDone() { noReply.countDown(); }
        });

        assertEquals("NO_DEST_CH", parentsEvents.rejected.poll(30, TimeUnit.SECONDS));
        assertTrue(noReply.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void babyFramesReachTheParentsViewer() throws Exception {
        final BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<Bitmap>();
        Events parentsEvents = new Events();
        parentsEvents.viewer = new MediaStreamRedirector((MeldariaApplication) RuntimeEnvironment.getApplication());
        parentsEvents.viewer.setRenderTarget(new FrameTarget() {
            @Override public void setFrame(Bitmap frame) { shown.add(frame); }
            @Override public int getVideoRotation() { return 0; }
            @Override public ReentrantLock getLock() { return null; }
        });
        parents = connect(parentsEvents);
        baby = connect(new Events());

        // 4x2 NV21: luma 235 (white), neutral chroma
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        Arrays.fill(nv21, 0, 8, (byte) 235);
        Arrays.fill(nv21, 8, 12, (byte) 128);
        baby.push(new FrameData(nv21, 4, 2));

        Bitmap frame = shown.poll(30, TimeUnit.SECONDS);
        assertEquals(4, frame.getWidth());
        assertEquals(2, frame.getHeight());
        assertTrue(Color.red(frame.getPixel(3, 1)) > 250 && Color.blue(frame.getPixel(3, 1)) > 250);
    }
}

package ru.meldaria.android.app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.android.packet.AudioPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import ru.meldaria.android.app.MeldariaApplication;

// Microphone packets the baby sends (AudioCapture's layout, MediaStreamSender) are played by
// the parents' MediaRenderer at the packet's gain; muted, nothing is played.
@RunWith(RobolectricTestRunner.class)
public class MediaRendererTest {

    /** Gain 0.5 and divider 2 as AudioCapture writes them, then the samples. */
    private static AudioPacket packet(short... samples) {
        ByteBuffer header = ByteBuffer.allocate(8).putFloat(0.5f).putInt(2);
        short[] payload = new short[4 + samples.length];
        header.flip();
        header.asShortBuffer().get(payload, 0, 4);
        System.arraycopy(samples, 0, payload, 4, samples.length);
        return new AudioPacket(payload, System.currentTimeMillis());
    }

    @Test
    public void micSamplesArePlayedUnlessMuted() throws Exception {
        final BlockingQueue<byte[]> played = new LinkedBlockingQueue<byte[]>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                played.add(data);
            }
        });
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        MediaRenderer renderer = new MediaRenderer(app);
        renderer.start();
        MediaStreamSender sender = new MediaStreamSender(renderer.getStreamUrl(), 65600, false);
        sender.start();
        try {
            sender.onResult(packet((short) 1000, (short) -2000));
            ByteBuffer pcm = ByteBuffer.wrap(played.poll(30, TimeUnit.SECONDS)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(500, pcm.getShort());
            assertEquals(-1000, pcm.getShort());

            renderer.mute();
            sender.onResult(packet((short) 1000));
            assertNull(played.poll(1, TimeUnit.SECONDS));
        } finally {
            sender.stop();
            renderer.release();
        }
    }

    // the parents' side drops the link (as the renderer does after a silence): the baby's sender
    // connects again and its packets go on
    @Test
    public void senderConnectsAgainWhenTheLinkDrops() throws Exception {
        ServerSocket receiver = new ServerSocket(0);
        receiver.setSoTimeout(10000);
        MediaStreamSender sender = new MediaStreamSender(
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + receiver.getLocalPort(), 65600, false);
        sender.start();
        Socket again = null;
        try {
            receiver.accept().close();
            receiver.setSoTimeout(200);
            for (int i = 0; i < 50 && again == null; i++) {
                sender.onResult(packet((short) 1000));
                try {
                    again = receiver.accept();
                } catch (SocketTimeoutException e) {
                    // not yet
                }
            }
            assertNotNull(again);
            again.setSoTimeout(10000);
            sender.onResult(packet((short) 1000));
            assertEquals(10, new DataInputStream(again.getInputStream()).readInt());
        } finally {
            sender.stop();
            if (again != null) again.close();
            receiver.close();
        }
    }
}

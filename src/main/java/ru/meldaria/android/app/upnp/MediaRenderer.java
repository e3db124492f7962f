package ru.meldaria.android.app.upnp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

/**
 * Parents side of the live sound. Listens on a TCP port for the baby's MediaStreamSender (int
 * length + AudioPacket bytes: gain as a float in 2 shorts, gain divider in 2 shorts, then 16-bit
 * mono samples at 44100 Hz) and plays the samples, scaled by the gain, unless muted.
 */
public class MediaRenderer extends StreamReceiver {

    private static final String TAG = FormatUtils.logTag(MediaRenderer.class);
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SHORTS = 4;
    private static final int MAX_PACKET_SIZE = 1024 * 1024;

    private final MeldariaApplication app;
    private AudioTrack track;

    public MediaRenderer(MeldariaApplication app) {
        super(TAG, "mic-stream", HEADER_SHORTS * 2, MAX_PACKET_SIZE);
        this.app = app;
    }

    /**
     * "host:port" the baby's sender connects to; the port is opened here if needed.
     */
    public final String getStreamUrl() {
        return getUrl();
    }

    public final void mute() {
        app.setMicMuted(true);
    }

    public final void unmute() {
        app.setMicMuted(false);
    }

    public final void release() {
        stop();
    }

    @Override
    void receive(ServerSocket server) {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 8192 * 2);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        try {
            track.play();
            super.receive(server);
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        } finally {
            track.release();
        }
    }

    @Override
    void onPacket(byte[] data) {
        if (!app.isMicMuted()) {
            byte[] pcm = toPcm(data);
            track.write(pcm, 0, pcm.length);
        }
    }

    /**
     * Big-endian packet to the little-endian 16-bit PCM AudioTrack plays, samples times the gain.
     */
    static byte[] toPcm(byte[] data) {
        ByteBuffer packet = ByteBuffer.wrap(data);
        float gain = packet.getFloat();
        packet.getInt();
        int count = data.length / 2 - HEADER_SHORTS;
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int sample = Math.round(packet.getShort() * gain);
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}

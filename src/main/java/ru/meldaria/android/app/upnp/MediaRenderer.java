package ru.meldaria.android.app.upnp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

/**
 * Parents side of the live sound. Listens on a TCP port for the baby's MediaStreamSender (int
 * length + AudioPacket bytes: gain as a float in 2 shorts, gain divider in 2 shorts, then 16-bit
 * mono samples at 44100 Hz) and plays the samples, scaled by the gain, unless muted.
 */
public class MediaRenderer {

    private static final String TAG = FormatUtils.logTag(MediaRenderer.class);
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SHORTS = 4;
    private static final int MAX_PACKET_SIZE = 1024 * 1024;
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    private final MeldariaApplication app;
    private ServerSocket serverSocket;
    private Thread receiverThread;
    private volatile Socket clientSocket;

    public MediaRenderer(MeldariaApplication app) {
        this.app = app;
    }

    /**
     * "host:port" the baby's sender connects to; the port is opened here if needed.
     */
    public final synchronized String getStreamUrl() {
        try {
            return MediaStreamRedirector.getLocalHost() + ":" + bind().getLocalPort();
        } catch (IOException e) {
            Clog.wtf(TAG, e);
            return "";
        }
    }

    public final synchronized boolean isListening() {
        return receiverThread != null && receiverThread.isAlive();
    }

    public final void mute() {
        app.setMicMuted(true);
    }

    public final void unmute() {
        app.setMicMuted(false);
    }

    public final synchronized void start() {
        if (isListening()) {
            Clog.w(TAG, "mic-stream-redirector-already-run");
            return;
        }
        final ServerSocket server;
        try {
            server = bind();
        } catch (IOException e) {
            Clog.wtf(TAG, e);
            return;
        }
        Clog.d(TAG, "start-mic-stream-redirector[port: " + server.getLocalPort() + "]");
        receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(server);
            }
        }, "mic-stream-redirector");
        receiverThread.start();
    }

    public final synchronized void stop() {
        Clog.d(TAG, "stop-mic-stream-redirector");
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        close(clientSocket);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Clog.i(TAG, e);
            }
            serverSocket = null;
        }
    }

    public final void release() {
        stop();
    }

    private ServerSocket bind() throws IOException {
        if (serverSocket == null || serverSocket.isClosed()) {
            serverSocket = new ServerSocket(0);
        }
        return serverSocket;
    }

    private void receive(ServerSocket server) {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 8192 * 2);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        try {
            track.play();
            while (!Thread.currentThread().isInterrupted() && !server.isClosed()) {
                Socket socket = null;
                try {
                    socket = server.accept();
                    socket.setSoTimeout(READ_TIMEOUT_MS);
                    clientSocket = socket;
                    Clog.d(TAG, "mic-stream-connected[" + socket.getRemoteSocketAddress() + "]");
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    while (!Thread.currentThread().isInterrupted()) {
                        int length = input.readInt();
                        if (length < HEADER_SHORTS * 2 || length > MAX_PACKET_SIZE) {
                            throw new IOException("Wrong packet length: " + length);
                        }
                        byte[] data = new byte[length];
                        input.readFully(data);
                        if (!app.isMicMuted()) {
                            byte[] pcm = toPcm(data);
                            track.write(pcm, 0, pcm.length);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Clog.d(TAG, "mic-stream-timeout");
                } catch (IOException e) {
                    Clog.d(TAG, "mic-stream-closed[" + e + "]");
                } finally {
                    close(socket);
                }
            }
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        } finally {
            track.release();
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

    private static void close(Socket socket) {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            Clog.i(TAG, e);
        }
    }
}

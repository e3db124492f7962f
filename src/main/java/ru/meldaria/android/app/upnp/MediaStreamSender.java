/*
 * Sends media packets over one TCP connection on a background thread. onResult feeds a queue that
 * holds up to 31 packets. start launches the SenderLoop, which opens a socket to the first
 * endpoint and writes each packet as a 4-byte length followed by its bytes. When the socket turns
 * out closed or unconnected after a poll timeout or a write failure, the loop opens it again. The
 * socket and its output stream are shared by getSocket, the loop and closeStreams. stop interrupts
 * the loop, waits up to one second for it, and closes the socket.
 */
package ru.meldaria.android.app.upnp;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.android.media.Packet;

import org.mivetra.Clog;

import ru.meldaria.android.app.image.ServiceControl;
import ru.meldaria.android.app.image.TwoSlotQueue;
import ru.meldaria.android.util.FormatUtils;

/**
 * Registers itself as the uncaught exception handler of the sender thread, so a crash of the loop
 * is only logged.
 */
public class MediaStreamSender implements Thread.UncaughtExceptionHandler, ServiceControl {

    private static final String TAG = FormatUtils.logTag(MediaStreamSender.class);
    private final BlockingQueue<Packet> packetQueue;
    /**
     * Built from the constructor's endpoint string; getSocket uses only the first entry of its
     * map.
     */
    private EndpointList endpoints;
    private Socket socket;
    private DataOutputStream outputStream;
    private Thread senderThread;
    /**
     * Serializes socket creation so that concurrent callers of getSocket open at most one
     * connection.
     */
    private final ReentrantLock socketLock = new ReentrantLock();
    private int sendBufferSize;
    private final boolean tcpNoDelay;

    /**
     * No connection is made here; the socket is opened lazily by the sender thread after start.
     */
    public MediaStreamSender(String endpoints, int sendBufferSize, boolean tcpNoDelay) {
        this.endpoints = new EndpointList(endpoints);
        packetQueue = new TwoSlotQueue<>();
        this.sendBufferSize = sendBufferSize;
        this.tcpNoDelay = tcpNoDelay;
        Clog.va(TAG, "send-buffer-size[", sendBufferSize, " bytes]");
    }

    @Override
    public final void onResult(Packet packet) {
        try {
            // With 31 or more packets already waiting, the new packet is dropped, which keeps
            // older packets and bounds memory when the receiver is slow. Any exception is logged,
            // so the producer never sees a failure from this method.
            if (packetQueue.size() >= 31)
                return;
            packetQueue.add(packet);
        } catch (Throwable e) {
            Clog.wtf(TAG, e);
        }
    }

    protected final Socket getSocket() throws InterruptedException {

        // Checks the interrupt flag first, so a stopping thread does not begin a blocking connect.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupt get socket");
        }

        // Fast path without the lock, so an open socket is returned at once.
        if (socket != null) {
            return socket;
        }

        // lockInterruptibly lets stop interrupt a thread that is still waiting for the lock.
        socketLock.lockInterruptibly();
        try {

            // Checked again under the lock, because another thread may have connected while this
            // one waited.
            if (socket != null) {
                return socket;
            }

            Map<String, Integer> map = endpoints.asMap();

            // No endpoints gives null, which prepareStream treats like a failed connect and
            // retries.
            if (map.isEmpty()) {
                return null;
            }

            // Get first map entry
            Map.Entry<String, Integer> entry = map.entrySet().iterator().next();
            String host = entry.getKey();
            int port = entry.getValue();

            try {
                // A failed connect is logged and returns null, so the caller retries instead of
                // the thread dying.
                socket = new Socket(host, port);
                socket.setTcpNoDelay(tcpNoDelay);
                socket.setSendBufferSize(sendBufferSize);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
                return null;
            }

            return socket;

        } finally {
            socketLock.unlock();
        }
    }

    @Override
    public final synchronized void start() {
        // synchronized together with stop, so two threads can never start two sender loops at
        // once.
        if (isRunning()) {
            Clog.w(TAG, "redirector-always-run");
            return;
        }
        Clog.d(TAG, "start-media-stream-sender");
        senderThread = new Thread(new SenderLoop());
        senderThread.setUncaughtExceptionHandler(this);
        senderThread.start();
    }

    @Override
    public final synchronized void stop() {
        if (!isRunning()) {
            Clog.w(TAG, "redirector-always-be-stop");
            return;
        }
        Clog.d(TAG, "stop-media-stream-sender");
        try {
            senderThread.interrupt();
            // Waits at most 1000 ms. The streams are closed afterwards even if the thread is still
            // alive.
            senderThread.join(TimeUnit.SECONDS.toMillis(1));
            senderThread = null;
            closeStreams();
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
        }
    }

    @Override
    public final boolean isRunning() {
        return senderThread != null && senderThread.isAlive();
    }

    @Override
    public final String getStatus() {
        return endpoints.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Clog.wtf(TAG, throwable);
    }

    /**
     * The output stream is flushed and closed before the socket. Setting socket to null makes the
     * next getSocket connect again.
     */
    private void closeStreams() {
        if (socket == null) {
            return;
        }
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (Throwable e) {
            Clog.i(TAG, e);
        }
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        } catch (Throwable e) {
            Log.wtf(TAG, e);
        }
    }

    private final class SenderLoop implements Runnable {
        @Override
        public final void run() {
            try {
                prepareStream();
                long lastTime = System.currentTimeMillis();
                // The outer loop runs once per connection, and the inner loop drains the queue
                // until a poll timeout or a write failure.
                while (!Thread.currentThread().isInterrupted()) {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Waits at most 1 s for a packet; null means a timeout, which leads to the
                        // connection check below.
                        Packet packet = packetQueue.poll(1, TimeUnit.SECONDS);
                        if (packet == null) {
                            break;
                        }
                        long time = System.currentTimeMillis();
                        try {
                            // The frame is a 4-byte big-endian length and then the data, so a
                            // 1500-byte packet takes 1504 bytes on the wire.
                            outputStream.writeInt(packet.getLength());
                            outputStream.write(packet.getData());
                            outputStream.flush();
                        } catch (IOException e) {
                            // the receiver is gone: the socket is closed and made again below
                            Clog.i(TAG, e);
                            socket.close();
                            break;
                        }
                        long endTime = System.currentTimeMillis();
                        Clog.va(TAG, "send-packet[length: ", packet.getLength(), " bytes, time: "
                                , endTime - time, "ms, waiting-time: ",
                                endTime - lastTime, "ms, internal-delay: ",
                                time - packet.timestamp, "ms]");
                        // If the send began less than 10 ms after the previous one ended, the
                        // thread pauses 10 ms, which spaces out bursts of packets.
                        if (time - lastTime < 10) {
                            Thread.sleep(10);
                        }
                        lastTime = System.currentTimeMillis();
                    }
                    Clog.va(TAG, "poll-timeout[socket connected: ", socket.isConnected(), "]");
                    // After a write failure the socket is closed here, so it is dropped and
                    // prepareStream opens a new connection.
                    if (!socket.isConnected() || socket.isClosed()) {
                        try {
                            if (!socket.isClosed()) {
                                socket.close();
                            }
                            socket = null;
                        } catch (Throwable t) {
                            Clog.i(TAG, t);
                        }
                        prepareStream();
                    }
                }
            } catch (InterruptedException e) {
                Clog.i(TAG, e);
            } catch (IOException e) {
                Clog.i(TAG, e);
            } finally {
                closeStreams();
            }
        }

        private void prepareStream() throws InterruptedException, IOException {
            Socket socket = getSocket();
            // One first attempt plus up to 3 retries, 1 s apart; s-- > 0 allows the retries at s =
            // 3, 2 and 1.
            int s = 3;
            while (!Thread.currentThread().isInterrupted() && socket == null && s-- > 0) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                socket = getSocket();
            }
            if (socket == null) {
                // Giving up is reported as an interruption, so run ends quietly through its
                // InterruptedException handler.
                throw new InterruptedException();
            }
            outputStream = new DataOutputStream(socket.getOutputStream());
            final String address = socket.getInetAddress().getHostAddress();
            final int port = socket.getPort();
            Thread.currentThread().setName(
                    String.format("media-stream-sender-thread[%s:%s]", address, port));
        }
    }
}

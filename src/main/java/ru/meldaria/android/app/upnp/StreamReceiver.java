package ru.meldaria.android.app.upnp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

/**
 * Parents side of a stream from the baby's MediaStreamSender: a TCP port whose sender writes
 * packets (int length + that many bytes), read on a thread of their own and handed to onPacket.
 */
abstract class StreamReceiver {

    private static final String TAG = FormatUtils.logTag(StreamReceiver.class);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    private final String tag;
    private final String name;
    private final int minLength;
    private final int maxLength;
    private ServerSocket serverSocket;
    private Thread receiverThread;
    private volatile Socket clientSocket;

    StreamReceiver(String tag, String name, int minLength, int maxLength) {
        this.tag = tag;
        this.name = name;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    abstract void onPacket(byte[] data) throws InterruptedException;

    /**
     * "host:port" the baby's sender connects to; the port is opened here if needed.
     */
    public final synchronized String getUrl() {
        try {
            return getLocalHost() + ":" + bind().getLocalPort();
        } catch (IOException e) {
            Clog.wtf(tag, e);
            return "";
        }
    }

    public final synchronized boolean isListening() {
        return receiverThread != null && receiverThread.isAlive();
    }

    public final synchronized void start() {
        if (isListening()) {
            Clog.w(tag, name + "-redirector-already-run");
            return;
        }
        final ServerSocket server;
        try {
            server = bind();
        } catch (IOException e) {
            Clog.wtf(tag, e);
            return;
        }
        Clog.d(tag, "start-" + name + "-redirector[port: " + server.getLocalPort() + "]");
        receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(server);
            }
        }, name + "-redirector");
        receiverThread.start();
    }

    public final synchronized void stop() {
        Clog.d(tag, "stop-" + name + "-redirector");
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        close(clientSocket);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Clog.i(tag, e);
            }
            serverSocket = null;
        }
    }

    private ServerSocket bind() throws IOException {
        if (serverSocket == null || serverSocket.isClosed()) {
            serverSocket = new ServerSocket(0);
        }
        return serverSocket;
    }

    /**
     * Takes one sender after another until stopped.
     */
    void receive(ServerSocket server) {
        while (!Thread.currentThread().isInterrupted() && !server.isClosed()) {
            Socket socket = null;
            try {
                socket = server.accept();
                socket.setSoTimeout(READ_TIMEOUT_MS);
                clientSocket = socket;
                Clog.d(tag, name + "-connected[" + socket.getRemoteSocketAddress() + "]");
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (!Thread.currentThread().isInterrupted()) {
                    int length = input.readInt();
                    if (length < minLength || length > maxLength) {
                        throw new IOException("Wrong packet length: " + length);
                    }
                    byte[] data = new byte[length];
                    input.readFully(data);
                    onPacket(data);
                }
            } catch (SocketTimeoutException e) {
                Clog.d(tag, name + "-timeout");
            } catch (IOException e) {
                Clog.d(tag, name + "-closed[" + e + "]");
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                Clog.wtf(tag, t);
            } finally {
                close(socket);
            }
        }
    }

    private void close(Socket socket) {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            Clog.i(tag, e);
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, else the loopback
     * address (both phones on this machine).
     */
    static String getLocalHost() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Throwable t) {
            Clog.w(TAG, t);
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}

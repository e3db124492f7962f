package ru.meldaria.android.app.channel;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.frame.FrameData;
import ru.meldaria.android.app.image.Encodings;
import ru.meldaria.android.app.service.message.InvocationResponse;
import ru.meldaria.android.app.service.message.Message2;
import ru.meldaria.io.PacketCodec;
import ru.meldaria.io.PacketReader;
import ru.meldaria.android.util.FormatUtils;

/**
 * Client of the internet relay that joins the two phones when they cannot reach each other
 * directly. Packets (PacketCodec): type 1 control (hello with the channel key out, error text in),
 * type 2 a Message2, type 3 a video frame. The relay address is "host:port" from the system
 * property relay.server.
 */
public class FrameSink {

    private static final String TAG = FormatUtils.logTag(FrameSink.class);
    private static final String DEFAULT_ADDRESS = "api.service.example:7151";
    private static final int TYPE_CONTROL = 1;
    private static final int TYPE_MESSAGE = 2;
    private static final int TYPE_FRAME = 3;
    private static final int MAX_PACKET_SIZE = 8 * 1024 * 1024;
    private static final long REPLY_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);
    private static final long RECONNECT_DELAY_MS = TimeUnit.SECONDS.toMillis(3);
    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(5);

    public interface DataCallback {
        void onData(byte[] data);
    }

    /**
     * Called when no reply came: timeout, lost connection or stop.
     */
    public interface DoneCallback {
        void onDone();
    }

    private static final class Request {
        final DataCallback dataCallback;
        final DoneCallback doneCallback;

        Request(DataCallback dataCallback, DoneCallback doneCallback) {
            this.dataCallback = dataCallback;
            this.doneCallback = doneCallback;
        }
    }

    private final MeldariaApplication app;
    private final FrameSinkListener listener;
    private final AtomicInteger lastRequestId = new AtomicInteger();
    private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();
    private final AtomicReference<FrameData> nextFrame = new AtomicReference<FrameData>();
    private final Object writeLock = new Object();
    private volatile Thread readerThread;
    private volatile ScheduledExecutorService executor;
    private volatile Socket socket;
    private OutputStream output;

    public FrameSink(MeldariaApplication app, FrameSinkListener listener) {
        this.app = app;
        this.listener = listener;
    }

    public final synchronized void start() {
        if (isStarted())
            return;
        Clog.d(TAG, "start-frame-sink");
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "frame-sink-writer");
                t.setDaemon(true);
                return t;
            }
        });
        timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor = timer;
        readerThread = new Thread(new Connection(), "frame-sink-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public final synchronized void stop() {
        if (!isStarted())
            return;
        Clog.d(TAG, "stop-frame-sink");
        Thread reader = readerThread;
        readerThread = null;
        reader.interrupt();
        closeSocket(null);
        executor.shutdownNow();
        failRequests();
    }

    public final boolean isStarted() {
        return readerThread != null;
    }

    /**
     * Sends without waiting for a reply; a reply keeps the request id of the message it answers.
     */
    public final void send(Message2 msg) {
        write(PacketCodec.encodeType2(msg.serialize(msg.getRequestId())));
    }

    /**
     * Sends under a new request id. The reply's payload goes to dataCallback; doneCallback is
     * called instead when no reply comes.
     */
    public final void send(Message2 msg, DataCallback dataCallback, DoneCallback doneCallback) {
        final int requestId = lastRequestId.incrementAndGet();
        final Request request = new Request(dataCallback, doneCallback);
        requests.put(requestId, request);
        try {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (requests.remove(requestId) != null) {
                        Clog.d(TAG, "no-reply[request-id: " + requestId + "]");
                        done(request);
                    }
                }
            }, REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // not started or stopped meanwhile
            requests.remove(requestId);
            done(request);
            return;
        }
        write(PacketCodec.encodeType2(msg.serialize(requestId)));
    }

    /**
     * Frames are sent on the writer thread; a frame that comes while the previous one is still
     * waiting replaces it.
     */
    public final void push(FrameData frame) {
        if (nextFrame.getAndSet(frame) != null)
            return;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    FrameData f = nextFrame.getAndSet(null);
                    if (f == null)
                        return;
                    byte[] data = f.getData();
                    ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
                    buffer.putShort((short) f.getWidth());
                    buffer.putShort((short) f.getHeight());
                    buffer.put(data);
                    write(PacketCodec.encodeType3(buffer.array()));
                }
            });
        } catch (RuntimeException e) {
            nextFrame.set(null);
        }
    }

    private boolean write(byte[] packet) {
        synchronized (writeLock) {
            if (output == null)
                return false;
            try {
                output.write(packet);
                output.flush();
                return true;
            } catch (IOException e) {
                Clog.i(TAG, e);
                closeSocket(null);
                return false;
            }
        }
    }

    /**
     * Both phones know both device ids once they have met on the local network: the parents keep
     * the baby's id and the baby keeps the parents' id as the last connected one. The pair in
     * ascending order is the same key on both phones.
     */
    private String getChannelKey() {
        long own = app.getRegisteredDeviceId();
        long peer = app.getLastConnectedDeviceId();
        return Math.min(own, peer) + "-" + Math.max(own, peer);
    }

    private static InetSocketAddress getRelayAddress() {
        String address = System.getProperty("relay.server", DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * Closes the given socket, or the current one when null.
     */
    private void closeSocket(Socket expected) {
        synchronized (writeLock) {
            if (expected != null && expected != socket) {
                try {
                    expected.close();
                } catch (IOException e) {
                    Clog.i(TAG, e);
                }
                return;
            }
            output = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Clog.i(TAG, e);
                }
                socket = null;
            }
        }
    }

    private void failRequests() {
        for (Integer id : requests.keySet()) {
            Request request = requests.remove(id);
            if (request != null)
                done(request);
        }
    }

    private static void done(Request request) {
        try {
            if (request.doneCallback != null)
                request.doneCallback.onDone();
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        }
    }

    private void dispatch(int type, byte[] payload) {
        switch (type) {
            case TYPE_MESSAGE:
                Message2 msg = Message2.parse(payload);
                if (msg instanceof InvocationResponse) {
                    Request request = requests.remove(msg.getRequestId());
                    if (request != null) {
                        if (request.dataCallback != null)
                            request.dataCallback.onData(((InvocationResponse) msg).getPayload());
                        return;
                    }
                }
                listener.onCommand(msg);
                break;
            case TYPE_FRAME:
                listener.onData(payload);
                break;
            case TYPE_CONTROL:
                // the relay could not deliver: no reply will come to what is pending
                Clog.d(TAG, "relay-error[" + new String(payload, Encodings.UTF8) + "]");
                failRequests();
                listener.onRejected(payload);
                break;
            default:
                Clog.w(TAG, "unknown-packet-type[" + type + "]");
                break;
        }
    }

    private final class Connection implements Runnable {
        @Override
        public void run() {
            Thread self = Thread.currentThread();
            while (readerThread == self) {
                boolean connected = false;
                Socket s = new Socket();
                try {
                    synchronized (writeLock) {
                        if (readerThread != self)
                            break;
                        socket = s;
                    }
                    s.connect(getRelayAddress(), CONNECT_TIMEOUT_MS);
                    s.setTcpNoDelay(true);
                    PacketReader reader = new PacketReader(s.getInputStream(), MAX_PACKET_SIZE);
                    synchronized (writeLock) {
                        if (socket != s)
                            break;
                        output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    }
                    if (!write(PacketCodec.encodeType1(getChannelKey().getBytes(Encodings.UTF8))))
                        throw new IOException("Hello not sent");
                    connected = true;
                    Clog.d(TAG, "relay-connected[" + s.getRemoteSocketAddress() + "]");
                    listener.onConnected();
                    while (readerThread == self) {
                        byte[] payload = reader.read();
                        try {
                            dispatch(reader.getType(), payload);
                        } catch (Throwable t) {
                            Clog.wtf(TAG, t);
                        }
                    }
                } catch (IOException e) {
                    Clog.d(TAG, "relay-connection-closed[" + e + "]");
                } catch (Throwable t) {
                    Clog.wtf(TAG, t);
                } finally {
                    closeSocket(s);
                    Thread current = readerThread;
                    if (current == self)
                        failRequests();
                    // not after a restart, whose connection is already another one
                    if (connected && (current == self || current == null))
                        listener.onDisconnected();
                }
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}

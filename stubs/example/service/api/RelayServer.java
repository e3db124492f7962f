package example.service.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the internet relay the app's FrameSink talks to (on "api.service.example"): pairs
 * the two phones and forwards their packets. Packets: int header (type in the top 2 bits, payload
 * length in the lower 30), payload, int -1. A phone's first packet is type 1 with its channel key;
 * the two phones with the same key are paired (a third one replaces the older). Every later packet
 * goes to the other phone of the pair; a message (type 2) with the other phone absent is answered
 * with a type 1 packet "NO_DEST_CH". Run it with
 * {@code java example.service.api.RelayServer [port]} and point the app at it with
 * {@code -Drelay.server=localhost:<port>}.
 */
public class RelayServer {

    private static final int TYPE_CONTROL = 1;
    private static final int TYPE_MESSAGE = 2;
    private static final int MAX_PAYLOAD = 8 * 1024 * 1024;
    private static final byte[] NO_DEST_CH = "NO_DEST_CH".getBytes(StandardCharsets.UTF_8);

    private final ServerSocket server;
    private final Map<String, List<Client>> channels = new HashMap<String, List<Client>>();
    private Thread acceptThread;

    public RelayServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        acceptThread = new Thread(this::accept, "relay-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (channels) {
            for (List<Client> clients : channels.values()) {
                for (Client client : clients) {
                    client.close();
                }
            }
            channels.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(new Client(socket)), "relay-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Client client) {
        try {
            int header = client.in.readInt();
            byte[] hello = client.readRest(header);
            if (type(header) != TYPE_CONTROL) {
                return;
            }
            client.key = new String(hello, StandardCharsets.UTF_8);
            join(client);
            while (true) {
                header = client.in.readInt();
                byte[] payload = client.readRest(header);
                Client peer = peerOf(client);
                if (peer != null) {
                    peer.write(header, payload);
                } else if (type(header) == TYPE_MESSAGE) {
                    client.write((TYPE_CONTROL << 30) | NO_DEST_CH.length, NO_DEST_CH);
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            leave(client);
            client.close();
        }
    }

    private static int type(int header) {
        return (header >>> 30) & 0x3;
    }

    private void join(Client client) {
        Client dropped = null;
        synchronized (channels) {
            List<Client> clients = channels.get(client.key);
            if (clients == null) {
                clients = new ArrayList<Client>();
                channels.put(client.key, clients);
            }
            if (clients.size() == 2) {
                dropped = clients.remove(0);
            }
            clients.add(client);
        }
        if (dropped != null) {
            dropped.close();
        }
    }

    private void leave(Client client) {
        synchronized (channels) {
            List<Client> clients = channels.get(client.key);
            if (clients != null && clients.remove(client) && clients.isEmpty()) {
                channels.remove(client.key);
            }
        }
    }

    private Client peerOf(Client client) {
        synchronized (channels) {
            List<Client> clients = channels.get(client.key);
            if (clients != null) {
                for (Client c : clients) {
                    if (c != client) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    private static final class Client {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        String key;

        Client(Socket socket) {
            this.socket = socket;
            try {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] readRest(int header) throws IOException {
            int length = header & 0x3FFFFFFF;
            if (length > MAX_PAYLOAD) {
                throw new IOException("Too big packet: " + length);
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            if (in.readInt() != -1) {
                throw new IOException("Broken packet trailer");
            }
            return payload;
        }

        synchronized void write(int header, byte[] payload) {
            try {
                out.writeInt(header);
                out.write(payload);
                out.writeInt(-1);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7151);
        relay.start();
        System.out.println("relay on port " + relay.getPort());
        relay.acceptThread.join();
    }
}

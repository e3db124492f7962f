package example.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

/**
 * Stand-in for a network time server (SNTP, RFC 4330, over UDP) on this machine, for the app's
 * NtpClient: answers each client request with this machine's clock shifted by a fixed offset
 * (so a run can be given another network date). Run it with
 * {@code java example.ntp.NtpServer [port] [yyyy-MM-dd]} and point the app at it with
 * {@code -Dntp.server=127.0.0.1:<port>}.
 */
public class NtpServer implements Runnable {
    // Seconds from 1900-01-01 (NTP era) to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;

    /**
     * Listens on the loopback address at port (0 picks a free one); answers the local time plus
     * offsetMillis.
     */
    public NtpServer(int port, long offsetMillis) throws SocketException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.offsetMillis = offsetMillis;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public NtpServer start() {
        Thread thread = new Thread(this, "ntp-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long receiveTime = System.currentTimeMillis() + offsetMillis;
                // only client requests (mode 3) of full length are answered
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                byte[] answer = new byte[48];
                // LI 0, the client's version, mode 4 (server); stratum 1, reference "LOCL"
                answer[0] = (byte) ((buffer[0] & 0x38) | 4);
                answer[1] = 1;
                answer[2] = buffer[2];
                answer[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, answer, 12, 4);
                writeTimestamp(answer, 16, receiveTime);
                // originate = the client's transmit timestamp
                System.arraycopy(buffer, 40, answer, 24, 8);
                writeTimestamp(answer, 32, receiveTime);
                writeTimestamp(answer, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, 8);
        bytes.putInt((int) (millis / 1000 + OFFSET_1900_TO_1970));
        bytes.putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1123;
        long offset = 0;
        if (args.length > 1) {
            // the same time of day on the given date
            long now = System.currentTimeMillis();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            offset = day.parse(args[1]).getTime() - day.parse(day.format(now)).getTime();
        }
        NtpServer server = new NtpServer(port, offset);
        System.out.println("NTP server on 127.0.0.1:" + server.getPort());
        server.run();
    }
}

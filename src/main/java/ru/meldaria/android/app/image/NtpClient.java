package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * SNTP (RFC 4330) query of a time server; the system property ntp.server ("host" or "host:port",
 * for example -Dntp.server=127.0.0.1:1123) points it at another server. Blocks the calling thread
 * for at most the timeout.
 */
public final class NtpClient {
	private static final String TAG = logTag(NtpClient.class);
	private static final String DEFAULT_SERVER = "pool.ntp.org";
	private static final int NTP_PORT = 123;
	private static final int TIMEOUT_MILLIS = 5000;
	// Seconds from 1900-01-01 (NTP era) to 1970-01-01.
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	public static interface TimeCallback {
		void onTime(Date time);
	}

	public NtpClient(MeldariaApplication application) {
	}

	/**
	 * Calls back with the network time on success; on failure it only logs.
	 */
	public final void queryTime(TimeCallback callback) {
		final String server = System.getProperty("ntp.server", DEFAULT_SERVER);
		final int colon = server.lastIndexOf(':');
		final String host = colon < 0 ? server : server.substring(0, colon);
		final int port = colon < 0 ? NTP_PORT : Integer.parseInt(server.substring(colon + 1));

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MILLIS);
			final byte[] buffer = new byte[48];
			// LI 0, version 3, mode 3 (client)
			buffer[0] = 0x1b;
			final long requestTime = System.currentTimeMillis();
			writeTimestamp(buffer, 40, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));

			final DatagramPacket response = new DatagramPacket(new byte[48], 48);
			socket.receive(response);
			final long responseTime = System.currentTimeMillis();
			final byte[] data = response.getData();
			if (response.getLength() < 48 || (data[0] & 0x7) != 4 || data[1] == 0) {
				Clog.w(TAG, "ntp-bad-response[" + server + "]");
				return;
			}

			final long receiveTime = readTimestamp(data, 32);
			final long transmitTime = readTimestamp(data, 40);
			final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			callback.onTime(new Date(responseTime + clockOffset));
		} catch (IOException error) {
			Clog.w(TAG, "ntp-query-failed[" + server + "]", error);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static long readTimestamp(byte[] buffer, int offset) {
		final ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, 8);
		final long seconds = bytes.getInt() & 0xffffffffL;
		final long fraction = bytes.getInt() & 0xffffffffL;
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}

	private static void writeTimestamp(byte[] buffer, int offset, long millis) {
		final ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, 8);
		bytes.putInt((int) (millis / 1000 + OFFSET_1900_TO_1970));
		bytes.putInt((int) ((millis % 1000) * 0x100000000L / 1000));
	}
}

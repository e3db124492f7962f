/*
 * Serves a set of files over a minimal HTTP/1.1 server on a port the system picks. Each new
 * connection gets the next file in rotation, whatever path it asks for. A server thread accepts
 * connections and starts a ClientHandler thread for each, interrupting the previous one. The
 * stopped and paused flags are shared by the caller, the accept loop and the handlers: pause holds
 * both the accept loop and any transfer, and stop closes the listening socket. Files must be set
 * before start, getUri needs both, and stop clears the files, so a restart needs setFiles again.
 */
package ru.meldaria.android.app.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mivetra.Clog;

import ru.meldaria.android.app.image.Constants;
import ru.meldaria.android.util.FormatUtils;

public class FileShareServer implements Thread.UncaughtExceptionHandler {

	private static final String TAG = FormatUtils.logTag(FileShareServer.class);

	/**
	 * Starts true because the server begins stopped; start and stop flip it with compareAndSet, so
	 * a repeated call returns without effect.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(true);
	private AtomicBoolean paused = new AtomicBoolean();
	/**
	 * Index of the file the next connection receives; it wraps to 0 after the last file.
	 */
	private int fileIndex;
	private File[] files;
	private Socket clientSocket;
	private ServerSocket serverSocket;
	private Thread serverThread;
	private Thread clientThread;
	private Constants tracker = new Constants();

	public FileShareServer() {
	}

	public final void setFiles(File[] files) {
		// Null, empty or identical arrays are ignored, since array equals compares identity.
		// Otherwise the current client is interrupted and its socket closed, ending its transfer,
		// and the rotation restarts at the first file.
		if (files == null || ((files.length == 0) || files.equals(this.files))) {
			return;
		}
		paused.set(true);
		this.files = files;
		if (clientThread != null && clientThread.isAlive()) {
			clientThread.interrupt();
		}
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch(IOException e) {
				Clog.i(TAG, e);
			}
		}
		paused.set(false);
		fileIndex = 0;
	}

	public final File [] getFiles() {
		return this.files;
	}

	public final void start() throws IOException {
		if (!stopped.compareAndSet(true, false)) {
			return;
		}
		if (files == null) {
			Clog.w(TAG, "can-not-start-share[files is null]");
			// Resets the flag so a later start can try again once files are set.
			stopped.set(true);
			return;
		}
		if (serverThread == null || !serverThread.isAlive()) { // start server
			// Port 0 lets the system choose a free port; getUri reads it back.
			serverSocket = new ServerSocket(0);

			serverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted() && !stopped.get()) {
							// While paused, the loop polls every 100 ms without accepting.
							if (paused.get()) {
								Thread.sleep(100);
								continue;
							}
							// Blocks until a client connects; stop closes the socket, which makes
							// accept throw, and the catch below ends the loop.
							clientSocket = serverSocket.accept();
							Clog.d(TAG, "Client accepted");
							// A new connection interrupts the previous handler, whose copy loop
							// stops at its next chunk check.
							if (clientThread != null && clientThread.isAlive()) {
								clientThread.interrupt();
							}
							// With three files, successive connections get indexes 0, 1, 2, 0, and
							// so on.
							File file = files[fileIndex];
							clientThread = new Thread(new ClientHandler(clientSocket, file), "egg-http-client-accepted-thread");
							clientThread.start();
							++fileIndex;
							if (fileIndex >= files.length) {
								fileIndex = 0;
							}
						}
					} catch (Throwable e) {
						Clog.e(TAG, e);
					}
				}
			}, "egg-http-server-thread");
			serverThread.setUncaughtExceptionHandler(this);
			serverThread.start();
			fileIndex = 0;
		} else {
			Clog.d(TAG, "http-server-thread is active");
		}
	}

	public final void stop() {
		if (!stopped.compareAndSet(false, true)) {
			return;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable e) {
				Clog.w(TAG, e);
			}
		}
		try {
			if (serverThread != null && serverThread.isAlive()) {
				serverThread.interrupt();
			} else {
				Clog.d(TAG, "http-server-thread is not active");
			}
		} finally {
			// Cleared even if interrupting throws, so getUri returns null and start refuses until
			// setFiles is called again.
			files = null;
		}
	}

	public final String getUri() {
		if (serverSocket == null) {
			Clog.w(TAG, "please-start-share-before-uri-request");
			return null;
		}
		if (files == null) {
			Clog.w(TAG, "please-set-files-before-uri-request");
			return null;
		}
		try {
			int localPort = this.serverSocket.getLocalPort();
			StringBuilder builder = new StringBuilder();
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			NetworkInterface networkInterface;
			Enumeration<InetAddress> inetAddresses;
			InetAddress inetAddress;
			while (networkInterfaces.hasMoreElements()) {
				networkInterface = networkInterfaces.nextElement();
				if (networkInterface.isLoopback()) {
					continue;
				}
				inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					inetAddress = inetAddresses.nextElement();
					for (File file : files) {
						builder.append("http://").append(inetAddress.getHostAddress()).append(':').append(localPort).append('/').append(file.getName()).append('\n');
					}
					builder.append('\n');
				}
			}
			return builder.toString();
		} catch(IOException e) {
			Clog.i(TAG, e);
		}
		return "";
	}

	public final void pause() {
		paused.set(true);
	}

	public final void resume() {
		paused.set(false);
	}

	public final Constants getTracker() {
		return tracker;
	}

	public final File getCurrentFile() {
		// Fields are copied to locals so the server thread's updates cannot change them between
		// the checks and the read; the result is the file the next connection will get.
		final File [] files = this.files;
		final int index = this.fileIndex;
		if (files == null || files.length == 0) {
			return null;
		}
		if (index < 0 || index >= files.length) {
			return null;
		}
		return files[index];
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Clog.wtf(TAG, ex);
	}

	private final class ClientHandler implements Runnable {

		private Socket socket;
		private InputStream input;
		private OutputStream output;
		private File file;

		/**
		 * Runs on the server thread, so a failure to open the streams is caught by the accept
		 * loop's catch, which ends that loop.
		 */
		private ClientHandler(Socket socket, File file) throws Throwable {
			super();
			this.socket = socket;
			this.input = socket.getInputStream();
			this.output = socket.getOutputStream();
			this.file = file;
		}

		@Override
		public final void run() {
			try {
				// Skip the request headers up to the blank line
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				// Request lines are read and discarded until a blank line, end of stream or
				// interrupt; the requested path is never used.
				while (!Thread.currentThread().isInterrupted()) {
					String line = br.readLine();
					if ((line == null || line.trim().length() == 0)) {
						break;
					}
				}
				this.sendFile(this.file);
			} catch (Throwable e) {
				Clog.e(TAG, e);
			} finally {
				// The socket is closed whether or not the file was sent.
				try {
					socket.close();
				} catch (Throwable e) {
				}
			}
			Clog.e(TAG, "Http-Client processing finished");
		}

		/**
		 * Sends the status line and headers, with Content-Length from file.length(), then the body
		 * in 4096-byte chunks. The copy stops at end of file, on interrupt or once stopped is set.
		 */
		private void sendFile(File file) throws Throwable {
			int chunks = 0;
			StringBuilder builder = new StringBuilder();
			builder.append("HTTP/1.1 200 OK\r\n").append("Server: EggServer/2014-08-04\r\n")
			.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(file.getName())).append("\r\n")
			.append("Content-Length: ").append(file.length()).append("\r\n").append("Connection: close\r\n\r\n");
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				int read;
				byte [] buffer = new byte[4096];
				output.write(builder.toString().getBytes());
				for (;;) {
					read = fileInputStream.read(buffer);
					if (read >= 0 && !Thread.currentThread().isInterrupted() && !stopped.get()) {
						// The chunk read is kept while paused and written once the pause ends.
						while (paused.get() && !stopped.get()) {
							Thread.sleep(100);
						}
						output.write(buffer, 0, read);
						output.flush();
						// Throttle once more than 256 chunks have been sent
						if (chunks++ >= 256) {
							// Because chunks is compared before it is incremented, the first 257
							// chunks go at full speed, about 1 MB. After that each 4 KB chunk
							// waits 100 ms, about 40 KB per second.
							Thread.sleep(100);
						}
						continue;
					}
					break;
				}
			} finally {
				// The file stream is closed in finally even if writing to the socket fails.
				fileInputStream.close();
			}
		}

	}

}

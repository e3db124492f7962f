package ru.meldaria.android.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The parents' own lullaby files are served over HTTP to the baby phone.
@RunWith(RobolectricTestRunner.class)
public class FileShareServerTest {

    // a send with no files chosen, then one with a file: the file is served
    @Test
    public void serverStartsOnceFilesAreSet() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        FileShareServer server = new FileShareServer();
        server.start();
        server.setFiles(new File[] {song});
        server.start();
        try {
            assertNotNull(server.getUri());
        } finally {
            server.stop();
        }
    }

    // a lullaby paused and resumed mid-file reaches the baby whole
    @Test
    public void pausedFileArrivesWholeAfterResume() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(song, "rw")) {
            file.setLength((1 << 20) + 10 * 4096);
        }
        FileShareServer server = new FileShareServer();
        server.setFiles(new File[] {song});
        server.start();
        Field serverSocket = FileShareServer.class.getDeclaredField("serverSocket");
        serverSocket.setAccessible(true);
        try (Socket socket = new Socket("127.0.0.1", ((ServerSocket) serverSocket.get(server)).getLocalPort())) {
            socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            Thread.sleep(200);
            server.pause();
            Thread.sleep(500);
            server.resume();
            String reply = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
            assertEquals(song.length(), reply.length() - reply.indexOf("\r\n\r\n") - 4);
        } finally {
            server.stop();
        }
    }
}

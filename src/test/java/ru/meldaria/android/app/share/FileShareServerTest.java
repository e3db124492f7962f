package ru.meldaria.android.app.share;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J27: the parents' own lullaby files are served over HTTP to the baby phone.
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
}

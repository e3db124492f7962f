package mobi.melmevia.android.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

/**
 * A recording session in a file of its own, made in the temporary folder when the recorder is
 * created; start opens it for writing, stop closes it.
 */
public class FileVideoRecorder implements VideoRecorder {

    private static final String TAG = FormatUtils.logTag(FileVideoRecorder.class);
    private final File file;
    private OutputStream output;

    public FileVideoRecorder() throws IOException {
        file = File.createTempFile("video-", ".nv21");
    }

    @Override
    public final synchronized boolean isStarted() {
        return output != null;
    }

    @Override
    public final synchronized void start() {
        if (output != null)
            return;
        try {
            output = new FileOutputStream(file, true);
            Clog.d(TAG, "start-video-recording[", file.getPath(), "]");
        } catch (IOException e) {
            Clog.e(TAG, e);
        }
    }

    @Override
    public final synchronized void stop() {
        if (output == null)
            return;
        try {
            output.close();
        } catch (IOException e) {
            Clog.e(TAG, e);
        }
        output = null;
        Clog.d(TAG, "stop-video-recording[", file.getPath(), "]");
    }
}

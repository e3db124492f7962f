package mobi.melmevia.android.media;

public interface VideoRecorder {

    boolean isStarted();

    void start();

    void stop();
}

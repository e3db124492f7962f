package ru.meldaria.android.app.image;

import mobi.melmevia.bm.model.DeviceSettings;
import ru.meldaria.android.app.MeldariaApplication;

/**
 * Builds ThumbnailLoadTask instances. source must be set before createTask, since each task gets
 * the reference current at that moment.
 */
final class ThumbnailTask extends TaskFactory {

    DeviceSettings source;

    public ThumbnailTask(MeldariaApplication application, String id, long delay) {
        super(application, id, delay);
    }

    @Override
    public final BackgroundTask createTask() {
        ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(application, name, delayMillis);
        thumbnailLoadTask.source = source;
        return thumbnailLoadTask;
    }
}

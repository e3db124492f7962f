package ru.meldaria.android.app.image;

import mobi.melmevia.bm.model.DeviceSettings;
import ru.meldaria.android.app.MeldariaApplication;

/**
 * Builds DevicePutTask instances. source must be set before createTask, since each task gets
 * the reference current at that moment.
 */
final class DevicePutPlan extends TaskFactory {

    DeviceSettings source;

    public DevicePutPlan(MeldariaApplication application, String id, long delay) {
        super(application, id, delay);
    }

    @Override
    public final BackgroundTask createTask() {
        DevicePutTask task = new DevicePutTask(application, name, delayMillis);
        task.source = source;
        return task;
    }
}

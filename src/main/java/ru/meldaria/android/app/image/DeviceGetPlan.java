package ru.meldaria.android.app.image;

import java.util.concurrent.atomic.AtomicReference;

import mobi.melmevia.bm.model.DeviceSettings;
import ru.meldaria.android.app.MeldariaApplication;

/**
 * Builds tasks that fetch this device's settings from the server; the result is a DeviceSettings.
 */
final class DeviceGetPlan extends TaskFactory {

	public DeviceGetPlan(MeldariaApplication application, String name, long delayMillis) {
		super(application, name, delayMillis);
	}

	@Override
	public final BackgroundTask createTask() {
		return new CoreTask(this.application, this.name, this.delayMillis) {
			@Override
			protected final void doWork() throws Throwable {
				final AtomicReference<DeviceSettings> reference = new AtomicReference<DeviceSettings>();
				this.errorCode = new DeviceApi(this.application).fetchDevice(reference);
				this.result = reference.get();
			}
		};
	}

}

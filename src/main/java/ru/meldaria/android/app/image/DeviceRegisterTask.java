package ru.meldaria.android.app.image;

import java.util.concurrent.atomic.AtomicReference;

import mobi.melmevia.bm.model.DeviceRecord;
import ru.meldaria.android.app.MeldariaApplication;

/**
 * Задача регистрации устройства на сервере
 *
 */
final class DeviceRegisterTask extends CoreTask {

	int[] ids;


	/**
	 * Создать задачу регистрации
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public DeviceRegisterTask(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	@Override
	protected final void doWork() throws Throwable {
		// Created only for its constructor side effects; registerDevice is static and uses no
		// instance state.
		new DeviceApi(this.application);
		final AtomicReference<DeviceRecord> reference = new AtomicReference<DeviceRecord>();
		// ids needs at least four elements. result stays null when the response had no body.
		this.errorCode = DeviceApi.registerDevice(this.ids, reference);
		this.result = reference.get();
	}

}

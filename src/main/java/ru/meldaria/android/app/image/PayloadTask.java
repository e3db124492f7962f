package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

abstract class PayloadTask extends BackgroundTask {

	/**
	 * Set by the creator, for example from a plan's flags. payload is filled by the subclass in
	 * prepare.
	 */
	int flags;
	byte[] payload;


	/**
	 * Создать задачу с подготовленными данными
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public PayloadTask(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	@Override
	protected final void doWork() throws Throwable {
		new DeviceApi(this.application);
		DeviceApi.touch();
	}

}

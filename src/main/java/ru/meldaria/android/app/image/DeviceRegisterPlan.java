package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Запланированная задача регистрации устройства на сервере
 *
 */
final class DeviceRegisterPlan extends TaskFactory {

	int[] ids;


	/**
	 * Создать задачу регистрации
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public DeviceRegisterPlan(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	/**
	 * Each call builds a new task from the current field values.
	 */
	@Override
	public final BackgroundTask createTask() {
		final DeviceRegisterTask task = new DeviceRegisterTask(this.application, this.name, this.delayMillis);
		// The array is assigned, not copied, so the plan and the task share it.
		task.ids = this.ids;

		return task;
	}

}

package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Задача с номером
 *
 */
abstract class CountedTask extends TaskFactory {

	/**
	 * ParsedPayloadPlan copies this value into each created task's flags.
	 */
	protected int flags;


	/**
	 * Создать задачу с номером
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public CountedTask(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}

}

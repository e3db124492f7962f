package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Base for tasks that build nothing in advance; subclasses set errorCode and, where needed, result
 * in doWork.
 */
abstract class CoreTask extends BackgroundTask {

	/**
	 * Создать задачу
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public CoreTask(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	@Override
	protected final void prepare() throws Throwable {
		// Подготовка не требуется
	}

}

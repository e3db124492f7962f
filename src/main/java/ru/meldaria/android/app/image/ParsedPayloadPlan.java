package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Запланированная задача подготовки разобранных данных
 *
 */
final class ParsedPayloadPlan extends CountedTask {

	protected String title;
	protected String url;
	protected String token;
	protected String secret;
	protected int timeoutSeconds;


	/**
	 * Создать задачу подготовки разобранных данных
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public ParsedPayloadPlan(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	/**
	 * Returns a fresh task on every call, copying the plan's current values, so later plan changes
	 * do not reach earlier tasks.
	 */
	@Override
	public final BackgroundTask createTask() {
		ParsedPayloadTask task = new ParsedPayloadTask(this.application, this.name, this.delayMillis);
		task.title = this.title;
		task.url = this.url;
		task.token = this.token;
		task.secret = this.secret;
		task.flags = this.flags;
		task.timeoutSeconds = this.timeoutSeconds;

		return task;
	}

}

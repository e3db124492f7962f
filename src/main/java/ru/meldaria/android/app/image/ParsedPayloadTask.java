package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

class ParsedPayloadTask extends PayloadTask {

	int timeoutSeconds;
	String title;
	String url;
	String token;
	String secret;


	/**
	 * Создать задачу подготовки разобранных данных
	 *
	 * @param app Экземпляр приложения
	 * @param name Наименование задачи
	 * @param delay Запаздывание запуска
	 */
	public ParsedPayloadTask(MeldariaApplication app, String name, long delay) {
		super(app, name, delay);
	}


	/**
	 * title, url, token, secret, timeoutSeconds and flags must be assigned before this runs.
	 * ParsedPayloadPlan sets them all.
	 */
	@Override
	protected final void prepare() throws Throwable {
		final ProfileRequestBody requestBody = new ProfileRequestBody
				(this.flags, this.title, this.url, this.token, this.secret, this.timeoutSeconds);
		this.payload = requestBody.toBytes();
	}

}

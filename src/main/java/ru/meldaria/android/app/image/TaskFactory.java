package ru.meldaria.android.app.image;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Creates a new BackgroundTask on each call, because an AsyncTask can be executed only once.
 */
abstract class TaskFactory {

	protected final MeldariaApplication application;
	
	protected final String name;
	
	protected final long delayMillis;
	
	public TaskFactory(MeldariaApplication application, String name, long delayMillis) {
		this.application = application;
		this.name = name;
		this.delayMillis = delayMillis;
	}

	public abstract BackgroundTask createTask();
	
}

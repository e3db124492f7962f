package ru.meldaria.android.app.image;

import mobi.melmevia.util.FlaggedTimerTask;

public final class RunnableWrapper {

	/**
	 * Adapts a plain Runnable to FlaggedTimerTask by running it from execute.
	 */
	public static FlaggedTimerTask wrap(final Runnable task) {
		return new FlaggedTimerTask() {
			private final Runnable delegate = task;
			@Override
			public final void execute() {
				delegate.run();
			}
		};
	}
}

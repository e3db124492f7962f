package ru.meldaria.android.app.image;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory {

	/**
	 * Threads are named after the executor, numbered from 1.
	 */
	public static ThreadFactory create(final String name) {
		return new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public final Thread newThread(Runnable runnable) {
				return new Thread(runnable, name + "-" + count.incrementAndGet());
			}
		};
	}
}

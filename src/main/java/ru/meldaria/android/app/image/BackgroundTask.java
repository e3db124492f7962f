package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.formatDate;
import static ru.meldaria.android.util.FormatUtils.logTag;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;

abstract class BackgroundTask extends AsyncTask {

	public static final String TAG = logTag(BackgroundTask.class);
	
	protected final long delayMillis;
	protected final String name;
	
	protected final MeldariaApplication application;
	
	protected int errorCode;
	protected String errorMessage;
	
	protected Object result;
	
	private TaskCallback listener;
	
	public BackgroundTask(MeldariaApplication application, String name, long delayMillis) {
		this.application = application;
		this.name = name;
		this.delayMillis = delayMillis;
	}
	
	/**
	 * If prepare throws, the error is only logged and the work is still scheduled.
	 */
	protected abstract void prepare() throws Throwable;

	@Override
	protected Object doInBackground(Object[] params) {
		return runTask();
	}
	
	private final Void runTask() {
		try {
			Clog.d(TAG, this.name);
			try {
				prepare();
			} catch (final Throwable e) {
				/*
				 * Exceptions from prepare are only logged
				 */
				Clog.wtf(TAG, e);
			}
			
			// The header is written once. Each run then adds an "s" row here and an "f" row after
			// scheduling.
			if(this.application.isDebugMode()) {
				this.application.writeOnce("ui-tasks.log", 
						"time,status,simple-class-name,name\n");
				this.application.appendLog("ui-tasks.log", 
						"%s,%s,%s,%s\n", 
						formatDate("yyyy-MM-dd HH:mm:ss", new Date()),
						"s", getClass().getSimpleName(), this.name);
			}
			this.application.runNetworkTask(new Runnable() {
				@Override
				public final void run() {
					// When the application is interrupted, the task records an error and skips the
					// work.
					if (application.isInterrupted()) {
						errorCode = -1;
						errorMessage = "Application execution interrupted";
						return;
					}
					long began = System.currentTimeMillis();
					if (!runOnce()) {
						long took = System.currentTimeMillis() - began;
						// For example, with a 600000 ms delay and a failed first try that took
						// 1000 ms, expectedDuration is 597000 + 199000 = 796000. waitFor is
						// negative, so the retries start without waiting.
						long expectedDuration = TimeUnit.SECONDS.toMillis(597)
								+ took*199;
						long waitFor = delayMillis - expectedDuration - took;
						if(waitFor > 0) {
							application.waitForNetwork(waitFor);
						}
						retryUntilConnected();
					}
				}
			}, this.delayMillis, TimeUnit.MILLISECONDS);
			if(this.application.isDebugMode()) {
				this.application.writeOnce("ui-tasks.log", 
						"time,status,simple-class-name,name\n");
				this.application.appendLog("ui-tasks.log", 
						"%s,%s,%s,%s\n", 
						formatDate("yyyy-MM-dd HH:mm:ss", new Date()),
						"f", getClass().getSimpleName(), this.name);
			}
		} catch (Throwable t) {
			errorCode = -1;
			String message = t.getLocalizedMessage();
			errorMessage = (message != null)? message : "E";
			Clog.e(TAG, message, t);
		} 
		return null;
	}
	
	protected final boolean runOnce() {
		try {
			doWork();
			return true;
		} catch (Throwable t) {
			String message = t.getLocalizedMessage();
			Clog.e(TAG, message, t);
		}
		return false;
	}

	/**
	 * Makes at most 199 attempts. Offline checks also use up an attempt, and each sleeps 3 s, so
	 * at most 199 × 3 s = 597 s is spent sleeping. IOException is retried, while any other failure
	 * stops with errorCode -1.
	 */
	protected final boolean retryUntilConnected() {
		for (int attempt=0; attempt < 199; attempt++) {
			if (this.application != null && !DeviceUtils.isOnline(this.application)) {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					// Leaves errorCode at 0, but the non-null message still routes onPostExecute
					// to onError.
					errorMessage = "Interrupted";
					Clog.i(TAG, e);
					return false;
				}
				continue;
			}
			try {
				doWork();
				return true;
			} catch (IOException e) {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ie) {
					errorMessage = "Interrupted";
					return false;
				}
			} catch (Throwable t) {
				errorCode = -1;
				String message = t.getLocalizedMessage();
				errorMessage = (message != null)? message : "E";
				Clog.e(TAG, message, t);
				return false;
			}
		}
		if (this.application != null && !DeviceUtils.isOnline(this.application)) {
			errorMessage = "Нет Internet соединения";
		}
		return false;
	}
	
	protected abstract void doWork() throws Throwable;

	@Override
	protected void onPostExecute(Object nothing) {
		if(this.listener != null) {
			// Any error message or non-zero code calls onError instead of onResult, so result is
			// not delivered.
			if(this.errorMessage != null || this.errorCode != 0) {
				this.listener.onError();
			} else {
				this.listener.onResult(this.result);
			}
		}
	}

	public final void setListener(TaskCallback listener) {
		this.listener = listener;
	}

}

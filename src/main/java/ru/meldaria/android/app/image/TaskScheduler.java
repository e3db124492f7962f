package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.model.DeviceSettings;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;

public class TaskScheduler {

	private static final String TAG = logTag(TaskScheduler.class);
	
	static {
		// Naming these classes forces them to load when TaskScheduler is first used.
		Clog.v(TAG, ParamsPayloadTask.class.getSimpleName(), " - loaded");
		Clog.v(TAG, BinaryPayloadTask.class.getSimpleName(), " - loaded");
		Clog.v(TAG, ParsedPayloadTask.class.getSimpleName(), " - loaded");
		Clog.v(TAG, SignInTask.class.getSimpleName(), " - loaded");
	}
	
	/**
	 * Holds static helpers only.
	 */
	private TaskScheduler() {
	}
	
	private static void schedule(final MeldariaApplication application, 
			final TaskCallback callback, final TaskFactory taskFactory) {
		// Posting to the main looper lets callers on any thread schedule work, because the task is
		// created and executed on the UI thread.
		new Handler(application.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				BackgroundTask task = taskFactory.createTask();
				task.setListener(callback);
				task.execute(new TaskCallback[0]);
			}
		});
	}
	
	public static int sendEmailEvent(MeldariaApplication application, String url,
			String token, String message) {
		ParsedPayloadPlan plan = new ParsedPayloadPlan(application, 
				"send-email-event", TimeUnit.MINUTES.toMillis(10));
		plan.url = url;
		plan.token = token;
		plan.secret = message;
		// The power flags are both stored in the plan and returned to the caller.
		int flags = plan.flags = DeviceUtils.getPowerFlags(application);
		plan.timeoutSeconds = 0;
		// A null callback means no result or completion is reported.
		TaskScheduler.schedule(application, null, plan);
		Clog.d(TAG, "send-email-event");
		return flags;
	}
	
	public static void getDevice(MeldariaApplication application, TaskCallback callback) {
		TaskScheduler.schedule(application, callback, new DeviceGetPlan(application, 
				"get-device", TimeUnit.SECONDS.toMillis(30)));
	}
	
	public static void putDevice(MeldariaApplication application, TaskCallback callback, 
			DeviceSettings settings) {
		DevicePutPlan plan = new DevicePutPlan(application, 
				"put-device", TimeUnit.SECONDS.toMillis(30));
		plan.source = settings;
		TaskScheduler.schedule(application, callback, plan);
	}
	
	public static void registerDevice(MeldariaApplication application, TaskCallback callback, int[] ids) {
		DeviceRegisterPlan plan = new DeviceRegisterPlan(application, 
				"get-device", TimeUnit.SECONDS.toMillis(30));
		plan.ids = ids;
		TaskScheduler.schedule(application, callback, plan);
	}
	
}

/*
 * Serves as an uncaught-exception handler that logs the throwable's stack trace and starts the
 * given activity in a new task, passing the localized message and the trace as extras, then ends
 * the process. Subclasses can add more data to the launch intent by overriding addExtras, which
 * runs before the flags are set and the activity is started.
 */
package ru.meldaria.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG =
			FormatUtils.logTag(CrashHandler.class);

	protected final Context context;
	protected final Class<? extends Activity> activityClass;

	public CrashHandler(Context context, Class<? extends Activity> activityClass) {
		this.context = context;
		this.activityClass = activityClass;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		final StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		String reportStr = writer.toString();
		Clog.e(TAG, reportStr);
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("uncaughtException", e.getLocalizedMessage());
		intent.putExtra("stacktrace", reportStr);
		addExtras(intent);
		// FLAG_ACTIVITY_NEW_TASK is required because the context may be an application rather than
		// an activity, and startActivity from a non-activity context needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// kill the process once the report activity has been started
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	protected void addExtras(Intent intent) {

	}

}

/*
 * Adds two extras to the crash report: the application's shutting-down flag under "paused" and its
 * debug flag under "debugMode". It also calls releaseAllCameras on the registered EyesService when
 * there is one, all before the base handler launches the report activity and kills the process.
 */
package ru.meldaria.android.app;

import android.app.Activity;
import android.content.Intent;

import ru.meldaria.android.app.service.EyesService;

public final class DebugCrashHandler extends CrashHandler {
	public DebugCrashHandler(MeldariaApplication context, Class<? extends Activity> activityClass) {
		super(context, activityClass);
	}

	@Override
	protected final void addExtras(Intent intent) {
		super.addExtras(intent);
		// The cast holds because the constructor only accepts a MeldariaApplication.
		intent.putExtra("paused", ((MeldariaApplication)context).isShuttingDown());
		intent.putExtra("debugMode", ((MeldariaApplication)context).isDebugMode());
		EyesService eyesService = ((MeldariaApplication)context).getService(EyesService.class);
		if(eyesService != null) {
			eyesService.releaseAllCameras();
		}
	}
}

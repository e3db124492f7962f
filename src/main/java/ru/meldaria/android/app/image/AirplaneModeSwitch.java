package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.content.ContentResolver;
import android.content.Intent;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;

public class AirplaneModeSwitch implements Thread.UncaughtExceptionHandler {

	private static final String TAG = logTag(AirplaneModeSwitch.class);
	
	private final MeldariaApplication application;
	
	public AirplaneModeSwitch(MeldariaApplication application) {
		this.application = application;
	}
	
	/**
	 * Any non-zero setting value counts as on.
	 */
	private boolean isAirplaneModeOn() {
		int modeOn = DeviceUtils.getSettingInt(application.getContentResolver(), 
				"airplane_mode_on");
		return modeOn!=0;
	}
	
	/**
	 * Acts only when energy saving is enabled and the mode is on, so no redundant write or
	 * broadcast happens. Failures are only logged.
	 */
	public final void disableAirplaneMode() {
		if(isEnergySavingEnabled() && isAirplaneModeOn()) {
			try {
				ContentResolver contentResolver = application.getContentResolver();
				DeviceUtils.putSettingInt(contentResolver, "airplane_mode_on", 0);
				// The stored value mirrors the system setting just written.
				application.saveInt("airplane_mode_on", 0);
				sendAirplaneBroadcast(false);
				Clog.d(TAG, "airplane-mode-off");
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
		}
	}

	private void sendAirplaneBroadcast(boolean airplaneMode) {
		try {
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The "state" extra carries the new mode for receivers of the airplane-mode broadcast.
			intent.putExtra("state", airplaneMode);
			application.sendBroadcast(intent);
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		
	}

	private boolean isEnergySavingEnabled() {
		return application.loadBooleanDefault("enable-energy-saving-mode");
	}

	/**
	 * Acts only when energy saving is enabled and the mode is off. Failures are only logged.
	 */
	public final void enableAirplaneMode() {
		if(isEnergySavingEnabled() && !isAirplaneModeOn()) {
			try {
				ContentResolver contentResolver = application.getContentResolver();
				DeviceUtils.putSettingInt(contentResolver, "airplane_mode_on", 1);
				application.saveInt("airplane_mode_on", 1);
				sendAirplaneBroadcast(true);
				Clog.d(TAG, "airplane-mode-on");
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Only logs the exception. No other handler is invoked.
		Clog.wtf(TAG, exception);
	}

	
}

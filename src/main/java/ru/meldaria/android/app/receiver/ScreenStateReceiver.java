package ru.meldaria.android.app.receiver;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.content.Context;
import android.content.Intent;

import org.mivetra.Clog;

/**
 * Screen switched on or off (registered in code for ACTION_SCREEN_ON / ACTION_SCREEN_OFF): logged.
 */
public class ScreenStateReceiver extends BaseReceiver {
	private static final String TAG = logTag(ScreenStateReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Clog.d(TAG, Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "screen-off" : "screen-on");
	}
}

package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.view.View;

import org.mivetra.Clog;

/**
 * The "No" of the Wi-Fi Direct offer: declines, the dialog closes itself.
 */
public class WifiDirectDeclineAction extends ClickListener {
	private static final long serialVersionUID = 1L;
	private static final String TAG = logTag(WifiDirectDeclineAction.class);

	@Override
	public final void onClick(View view) {
		Clog.d(TAG, "wifi-direct-declined");
	}
}

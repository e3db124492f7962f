/*
 * Marks the light button selected; onCreateView posts this one second after view creation when the
 * stored light flag is true.
 */
package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

final class LightButtonRunnable implements Runnable {
	final ImageButton light;
	LightButtonRunnable(ImageButton light) {
		this.light = light;
	}
	@Override
	public final void run() {
		light.setSelected(true);
	}
}

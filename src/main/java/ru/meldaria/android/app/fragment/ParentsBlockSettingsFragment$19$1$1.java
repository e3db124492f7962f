/*
 * Runs on the anchor view's queue after a successful noise sensitivity change. It shows
 * newSensitivity in sensitivityText, stores it under the noise detector key and calls
 * saveSettings.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$19$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$19$1 outer;

	ParentsBlockSettingsFragment$19$1$1(ParentsBlockSettingsFragment$19$1 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.outer.sensitivityText.setText(String.valueOf(this.outer.outer.newSensitivity));
		this.outer.outer.fragment.getApp().saveInt("$noise-detector-sensitivity-delta$", this.outer.outer.newSensitivity);
		this.outer.outer.fragment.getApp().saveSettings();
	}
}

/*
 * Restores the previous noise sensitivity on the UI thread. It animates the anchor, shows
 * previousSensitivity in sensitivityText, writes it back to noiseDetectorSensitivityDelta and
 * saves it with saveInt, with no saveSettings call.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$19$3 implements Runnable {
	final ParentsBlockSettingsFragment$19 outer;

	ParentsBlockSettingsFragment$19$3(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.anchor.startAnimation(this.outer.animation);
		this.outer.sensitivityText.setText(String.valueOf(this.outer.previousSensitivity));
		this.outer.fragment.noiseDetectorSensitivityDelta=this.outer.previousSensitivity;
		this.outer.fragment.getApp().saveInt("$noise-detector-sensitivity-delta$", this.outer.previousSensitivity);
	}
}

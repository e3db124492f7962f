/*
 * Undoes a cry sensitivity change on the anchor view's queue. It animates the anchor, shows
 * previousValue, writes it back to cryDetectorSensitivityDelta and stores it with saveInt, without
 * calling saveSettings.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$13$3 implements Runnable {
	final ParentsBlockSettingsFragment$13 outer;

	ParentsBlockSettingsFragment$13$3(ParentsBlockSettingsFragment$13 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.anchorView.startAnimation(this.outer.animation);
		this.outer.textView.setText(String.valueOf(this.outer.previousValue));
		this.outer.fragment.cryDetectorSensitivityDelta = this.outer.previousValue;
		this.outer.fragment.getApp().saveInt("$cry-detector-sensitivity-delta$", this.outer.previousValue);
	}
}

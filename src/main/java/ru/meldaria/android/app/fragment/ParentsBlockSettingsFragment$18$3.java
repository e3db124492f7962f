/*
 * Undoes a motion sensitivity change on the anchor view's queue. It animates the anchor, shows
 * previousValue, writes it back to motionDetectorSensitivityDelta and stores it with saveInt;
 * saveSettings is not called here.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$18$3 implements Runnable {
	final ParentsBlockSettingsFragment$18 outer;

	ParentsBlockSettingsFragment$18$3(ParentsBlockSettingsFragment$18 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.anchorView.startAnimation(this.outer.animation);
		this.outer.textView.setText(String.valueOf(this.outer.previousValue));
		this.outer.fragment.motionDetectorSensitivityDelta=this.outer.previousValue;
		this.outer.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", this.outer.previousValue);
	}
}

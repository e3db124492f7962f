package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$18$3 implements Runnable {
	final ParentsBlockSettingsFragment$18 this$1;

	ParentsBlockSettingsFragment$18$3(ParentsBlockSettingsFragment$18 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// Undo for the motion delta. The view, the fragment field and the setting go back to
		// previousValue, and saveSettings is not called here.
		this.this$1.anchorView.startAnimation(this.this$1.animation);
		this.this$1.textView.setText(String.valueOf(this.this$1.previousValue));
		this.this$1.fragment.motionDetectorSensitivityDelta=this.this$1.previousValue;
		this.this$1.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", this.this$1.previousValue);
	}
}

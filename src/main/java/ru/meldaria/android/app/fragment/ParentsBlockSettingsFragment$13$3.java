package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$13$3 implements Runnable {
	final ParentsBlockSettingsFragment$13 this$1;

	ParentsBlockSettingsFragment$13$3(ParentsBlockSettingsFragment$13 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// This undo step puts the field and the setting back to previousValue. Nothing here calls
		// saveSettings.
		this.this$1.anchorView.startAnimation(this.this$1.animation);
		this.this$1.textView.setText(String.valueOf(this.this$1.previousValue));
		this.this$1.this$0.cryDetectorSensitivityDelta = this.this$1.previousValue;
		this.this$1.this$0.getApp().saveInt("$cry-detector-sensitivity-delta$", this.this$1.previousValue);
	}
}

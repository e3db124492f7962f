package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$19$3 implements Runnable {
	final ParentsBlockSettingsFragment$19 this$1;

	ParentsBlockSettingsFragment$19$3(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// Undo for the noise delta. The view, the fragment field and the setting return to
		// previousSensitivity, and saveSettings is not called here.
		this.this$1.anchor.startAnimation(this.this$1.animation);
		this.this$1.sensitivityText.setText(String.valueOf(this.this$1.previousSensitivity));
		this.this$1.fragment.noiseDetectorSensitivityDelta=this.this$1.previousSensitivity;
		this.this$1.fragment.getApp().saveInt("$noise-detector-sensitivity-delta$", this.this$1.previousSensitivity);
	}
}

package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$19$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$19$1 this$2;

	ParentsBlockSettingsFragment$19$1$1(ParentsBlockSettingsFragment$19$1 outer) {
		super();
		this.this$2 = outer;
	}

	@Override
	public final void run() {
		// Runs on the UI thread after a successful remote call. It shows, stores and saves the new
		// noise delta.
		this.this$2.this$1.sensitivityText.setText(String.valueOf(this.this$2.this$1.newSensitivity));
		this.this$2.this$1.fragment.getApp().saveInt("$noise-detector-sensitivity-delta$", this.this$2.this$1.newSensitivity);
		this.this$2.this$1.fragment.getApp().saveSettings();
	}
}

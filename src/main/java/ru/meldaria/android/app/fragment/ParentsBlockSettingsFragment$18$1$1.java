package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$18$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$18$1 this$2;

	ParentsBlockSettingsFragment$18$1$1(ParentsBlockSettingsFragment$18$1 outer) {
		super();
		this.this$2 = outer;
	}

	@Override
	public final void run() {
		// Runs on the UI thread after a successful remote call. It shows, stores and saves the new
		// motion delta.
		this.this$2.this$1.textView.setText(String.valueOf(this.this$2.this$1.newValue));
		this.this$2.this$1.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", this.this$2.this$1.newValue);
		this.this$2.this$1.fragment.getApp().saveSettings();
	}
}

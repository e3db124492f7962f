package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$13$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$13$1 this$2;

	ParentsBlockSettingsFragment$13$1$1(ParentsBlockSettingsFragment$13$1 outer) {
		super();
		this.this$2 = outer;
	}

	@Override
	public final void run() {
		// Runs on the UI thread once the remote call has returned a value. Only then is the new
		// cry delta shown and stored.
		this.this$2.this$1.textView.setText(String.valueOf(this.this$2.this$1.newValue));
		this.this$2.this$1.this$0.getApp().saveInt("$cry-detector-sensitivity-delta$", this.this$2.this$1.newValue);
		this.this$2.this$1.this$0.getApp().saveSettings();
	}
}

/*
 * Posted after a successful motion sensitivity change. It shows newValue, stores it under the
 * motion detector key and calls saveSettings, all on the anchor view's UI thread.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$18$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$18$1 outer;

	ParentsBlockSettingsFragment$18$1$1(ParentsBlockSettingsFragment$18$1 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.outer.textView.setText(String.valueOf(this.outer.outer.newValue));
		this.outer.outer.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", this.outer.outer.newValue);
		this.outer.outer.fragment.getApp().saveSettings();
	}
}

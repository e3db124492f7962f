/*
 * Posted after a successful cry sensitivity change. It shows newValue, stores it under the cry
 * detector key, and then calls saveSettings so the stored value is persisted.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$13$1$1 implements Runnable {
	final ParentsBlockSettingsFragment$13$1 outer;

	ParentsBlockSettingsFragment$13$1$1(ParentsBlockSettingsFragment$13$1 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.outer.textView.setText(String.valueOf(this.outer.outer.newValue));
		this.outer.outer.fragment.getApp().saveInt("$cry-detector-sensitivity-delta$", this.outer.outer.newValue);
		this.outer.outer.fragment.getApp().saveSettings();
	}
}

/*
 * Runs on the UI thread. It animates both check boxes and restores them: otherCheckBox gets the
 * loaded bell-on-motion value and checkBox the ringtone-on-motion value, which undoes a baby-block
 * click.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$17$1 implements Runnable {
	final ParentsBlockSettingsFragment$17 outer;

	ParentsBlockSettingsFragment$17$1(ParentsBlockSettingsFragment$17 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.otherCheckBox.startAnimation(this.outer.animation);
		this.outer.otherCheckBox.setChecked(this.outer.bellOnMotion);
		this.outer.checkBox.startAnimation(this.outer.animation);
		this.outer.checkBox.setChecked(this.outer.ringtoneOnMotion);
	}
}

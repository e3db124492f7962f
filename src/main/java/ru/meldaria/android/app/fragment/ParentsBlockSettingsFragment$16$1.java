/*
 * Undoes a baby-block click on the motion alert check boxes. On the UI thread it animates each box
 * and sets the boxes back to bellOnMotion and ringtoneOnMotion, as loaded at the start of the
 * click.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$16$1 implements Runnable {
	final ParentsBlockSettingsFragment$16 outer;

	ParentsBlockSettingsFragment$16$1(ParentsBlockSettingsFragment$16 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.checkBox.startAnimation(this.outer.animation);
		this.outer.checkBox.setChecked(this.outer.bellOnMotion);
		this.outer.otherCheckBox.startAnimation(this.outer.animation);
		this.outer.otherCheckBox.setChecked(this.outer.ringtoneOnMotion);
	}
}

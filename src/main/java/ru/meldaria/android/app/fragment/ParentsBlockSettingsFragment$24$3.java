/*
 * Flips the toggle to the opposite of its current state, with animation; it does not read any
 * stored setting.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$24$3 implements Runnable {
	final ParentsBlockSettingsFragment$24 parent;
	ParentsBlockSettingsFragment$24$3(ParentsBlockSettingsFragment$24 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		parent.toggleButton.startAnimation(parent.animation);
		parent.toggleButton.setChecked(!parent.toggleButton.isChecked());
	}
}

/*
 * Puts the vibration toggle back to the value read before the change, with animation; it runs from
 * the toggle's UI queue.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$22$1 implements Runnable {
	final ParentsBlockSettingsFragment$22 parent;
	ParentsBlockSettingsFragment$22$1(ParentsBlockSettingsFragment$22 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		parent.toggleButton.startAnimation(parent.animation);
		parent.toggleButton.setChecked(parent.previousVibration);
	}
}

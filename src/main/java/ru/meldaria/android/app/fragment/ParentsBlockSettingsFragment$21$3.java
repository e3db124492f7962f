/*
 * Runs from the radio's UI queue: animates the clicked radio, then has the fragment redraw both
 * camera radios from its state.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$21$3 implements Runnable {
	final ParentsBlockSettingsFragment$21 parent;
	ParentsBlockSettingsFragment$21$3(ParentsBlockSettingsFragment$21 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		parent.radio.startAnimation(parent.animation);
		parent.fragment.updateCameraRadio(parent.otherRadio, parent.radio);
	}
}

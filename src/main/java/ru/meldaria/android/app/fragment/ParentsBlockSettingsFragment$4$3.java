/*
 * Redraws both connection radios from the app's current connection type, then animates the anchor
 * view; it runs from the anchor's UI queue.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$4$3 implements Runnable {
	final ParentsBlockSettingsFragment$4 parent;
	ParentsBlockSettingsFragment$4$3(ParentsBlockSettingsFragment$4 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		ParentsBlockSettingsFragment.updateConnectionRadio(parent.fragment.getApp().getConnectionType(), parent.radio, parent.otherRadio);
		parent.anchor.startAnimation(parent.animation);
	}
}

/*
 * Restores the toggle to the stored "$always-be-keep-screen-on$" value, which is false when unset,
 * with animation. If that differs from the shown state, the listener fires again.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$26$3 implements Runnable {
	final ParentsBlockSettingsFragment$26 parent;
	ParentsBlockSettingsFragment$26$3(ParentsBlockSettingsFragment$26 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		parent.toggleButton.startAnimation(parent.animation);
		parent.toggleButton.setChecked(parent.fragment.getApp().loadBoolean("$always-be-keep-screen-on$", false));
	}
}

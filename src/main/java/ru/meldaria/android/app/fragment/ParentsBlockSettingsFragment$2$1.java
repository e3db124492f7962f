package ru.meldaria.android.app.fragment;

/**
 * Puts the toggle back to the app's ringtone-on-disconnect value, with animation.
 */
final class ParentsBlockSettingsFragment$2$1 implements Runnable {
	final ParentsBlockSettingsFragment$2 parent;
	ParentsBlockSettingsFragment$2$1(ParentsBlockSettingsFragment$2 parent) {
		this.parent = parent;
	}
	@Override
	public final void run() {
		parent.toggleButton.startAnimation(parent.animation);
		parent.toggleButton.setChecked(parent.fragment.getApp().isRingtoneOnDisconnect());
	}
}

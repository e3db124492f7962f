/*
 * Posted to the button's queue. It replays the animation on both radio buttons and hands them to
 * updateCryAlertRadio, so the redraw happens on the UI thread.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$14$1 implements Runnable {
	final ParentsBlockSettingsFragment$14 outer;

	ParentsBlockSettingsFragment$14$1(ParentsBlockSettingsFragment$14 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.button.startAnimation(this.outer.animation);
		this.outer.otherButton.startAnimation(this.outer.animation);
		this.outer.fragment.updateCryAlertRadio(this.outer.button, this.outer.otherButton);
	}
}

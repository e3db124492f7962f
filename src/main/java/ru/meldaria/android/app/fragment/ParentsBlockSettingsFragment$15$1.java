package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$15$1 implements Runnable {
	final ParentsBlockSettingsFragment$15 outer;

	ParentsBlockSettingsFragment$15$1(ParentsBlockSettingsFragment$15 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Replays the animation on both buttons and passes them to updateCryAlertRadio, all on the
		// UI thread.
		this.outer.button.startAnimation(this.outer.animation);
		this.outer.otherButton.startAnimation(this.outer.animation);
		this.outer.fragment.updateCryAlertRadio(this.outer.button, this.outer.otherButton);
	}
}

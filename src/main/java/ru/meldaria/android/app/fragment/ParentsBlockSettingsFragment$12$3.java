package ru.meldaria.android.app.fragment;

/**
 * Posted through View.post so the animation and the updateCameraRadio call run on the UI thread.
 */
final class ParentsBlockSettingsFragment$12$3 implements Runnable {
	final ParentsBlockSettingsFragment$12 outer;

	ParentsBlockSettingsFragment$12$3(ParentsBlockSettingsFragment$12 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.button.startAnimation(this.outer.animation);
		this.outer.fragment.updateCameraRadio(this.outer.button, this.outer.otherButton);
	}
}

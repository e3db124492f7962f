package ru.meldaria.android.app.fragment;

/**
 * Posted through View.post so the animation and the access$3600 call run on the UI thread.
 */
final class ParentsBlockSettingsFragment$12$3 implements Runnable {
	final ParentsBlockSettingsFragment$12 this$1;

	ParentsBlockSettingsFragment$12$3(ParentsBlockSettingsFragment$12 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		this.this$1.button.startAnimation(this.this$1.animation);
		ParentsBlockSettingsFragment.access$3600(this.this$1.this$0, this.this$1.button, this.this$1.otherButton);
	}
}

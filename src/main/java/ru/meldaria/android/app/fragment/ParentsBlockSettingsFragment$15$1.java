package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$15$1 implements Runnable {
	final ParentsBlockSettingsFragment$15 this$1;

	ParentsBlockSettingsFragment$15$1(ParentsBlockSettingsFragment$15 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// Replays the animation on both buttons and passes them to access$3900, all on the UI
		// thread.
		this.this$1.button.startAnimation(this.this$1.animation);
		this.this$1.otherButton.startAnimation(this.this$1.animation);
		ParentsBlockSettingsFragment.access$3900(this.this$1.this$0, this.this$1.button, this.this$1.otherButton);
	}
}

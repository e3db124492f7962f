package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$14$1 implements Runnable {
	final ParentsBlockSettingsFragment$14 this$1;

	ParentsBlockSettingsFragment$14$1(ParentsBlockSettingsFragment$14 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		this.this$1.button.startAnimation(this.this$1.animation);
		this.this$1.otherButton.startAnimation(this.this$1.animation);
		ParentsBlockSettingsFragment.access$3900(this.this$1.this$0, this.this$1.button, this.this$1.otherButton);
	}
}

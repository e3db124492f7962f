package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$16$1 implements Runnable {
	final ParentsBlockSettingsFragment$16 this$1;

	ParentsBlockSettingsFragment$16$1(ParentsBlockSettingsFragment$16 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// Restores both check boxes to the values read from settings at the start of the click.
		this.this$1.checkBox.startAnimation(this.this$1.animation);
		this.this$1.checkBox.setChecked(this.this$1.bellOnMotion);
		this.this$1.otherCheckBox.startAnimation(this.this$1.animation);
		this.this$1.otherCheckBox.setChecked(this.this$1.ringtoneOnMotion);
	}
}

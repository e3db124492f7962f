package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$17$1 implements Runnable {
	final ParentsBlockSettingsFragment$17 this$1;

	ParentsBlockSettingsFragment$17$1(ParentsBlockSettingsFragment$17 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public final void run() {
		// Same reset as for the bell box, with the roles of the two boxes swapped.
		this.this$1.otherCheckBox.startAnimation(this.this$1.animation);
		this.this$1.otherCheckBox.setChecked(this.this$1.bellOnMotion);
		this.this$1.checkBox.startAnimation(this.this$1.animation);
		this.this$1.checkBox.setChecked(this.this$1.ringtoneOnMotion);
	}
}

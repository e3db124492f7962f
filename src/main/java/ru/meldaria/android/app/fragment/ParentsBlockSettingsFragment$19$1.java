package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$19$1 implements ActionInvocationProcessor.ResultCallback {
	final ParentsBlockSettingsFragment$19 this$1;

	ParentsBlockSettingsFragment$19$1(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public void onValue(Object value) {
		this.this$1.anchor.post(new ParentsBlockSettingsFragment$19$1$1(this));
	}
}

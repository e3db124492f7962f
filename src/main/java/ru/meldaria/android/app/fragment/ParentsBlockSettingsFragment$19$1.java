package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.UpnpInvoker;

final class ParentsBlockSettingsFragment$19$1 implements UpnpInvoker.ResultCallback {
	final ParentsBlockSettingsFragment$19 this$1;

	ParentsBlockSettingsFragment$19$1(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public void onValue(Object value) {
		this.this$1.anchorView.post(new ParentsBlockSettingsFragment$19$1$1(this));
	}
}

package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$13$1 implements ActionInvocationProcessor.ResultCallback {
	final ParentsBlockSettingsFragment$13 this$1;

	ParentsBlockSettingsFragment$13$1(ParentsBlockSettingsFragment$13 outer) {
		super();
		this.this$1 = outer;
	}

	/**
	 * View updates are posted to anchorView so they run on the UI thread, whatever thread delivers
	 * the value.
	 */
	@Override
	public void onValue(Object value) {
		this.this$1.anchorView.post(new ParentsBlockSettingsFragment$13$1$1(this));
		this.this$1.this$0.getApp().saveSettings();
	}
}

/*
 * Result callback for the parents-block cry sensitivity call. onValue ignores the returned value
 * and posts $13$1$1 to the anchor view. The saveSettings call below therefore runs before the
 * posted saveInt.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$13$1 implements ActionInvocationProcessor.ResultCallback {
	final ParentsBlockSettingsFragment$13 outer;

	ParentsBlockSettingsFragment$13$1(ParentsBlockSettingsFragment$13 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onValue(Object value) {
		this.outer.anchorView.post(new ParentsBlockSettingsFragment$13$1$1(this));
		this.outer.fragment.getApp().saveSettings();
	}
}

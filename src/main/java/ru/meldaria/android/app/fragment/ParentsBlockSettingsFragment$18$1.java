/*
 * Result callback for the parents-block motion sensitivity call. onValue ignores the returned
 * value and only posts $18$1$1 to the anchor view, which does the display and storage work.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$18$1 implements ActionInvocationProcessor.ResultCallback {
	final ParentsBlockSettingsFragment$18 outer;

	ParentsBlockSettingsFragment$18$1(ParentsBlockSettingsFragment$18 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onValue(Object value) {
		this.outer.anchorView.post(new ParentsBlockSettingsFragment$18$1$1(this));
	}
}

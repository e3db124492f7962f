/*
 * Result callback for the noise sensitivity call. onValue ignores the returned value and posts
 * $19$1$1 to the anchor, so the display and storage are updated on the UI thread.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$19$1 implements ActionInvocationProcessor.ResultCallback {
	final ParentsBlockSettingsFragment$19 outer;

	ParentsBlockSettingsFragment$19$1(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onValue(Object value) {
		this.outer.anchor.post(new ParentsBlockSettingsFragment$19$1$1(this));
	}
}

/*
 * On a successful keep-screen-on request, clears the ignore flag and saves the toggle's current
 * checked state under "$always-be-keep-screen-on$". It then notifies the app that its settings
 * changed.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.ResultCallback;

final class ParentsBlockSettingsFragment$26$1 implements ResultCallback {
	final ParentsBlockSettingsFragment$26 parent;
	ParentsBlockSettingsFragment$26$1(ParentsBlockSettingsFragment$26 parent) {
		this.parent = parent;
	}
	@Override
	public final void onValue(Object value) {
		parent.ignoreNextChange = false;
		if(parent.toggleButton.isChecked()) {
			parent.fragment.getApp().saveBoolean("$always-be-keep-screen-on$", true);
		} else {
			parent.fragment.getApp().saveBoolean("$always-be-keep-screen-on$", false);
		}
		parent.fragment.getApp().notifySettingsChanged();
	}
}

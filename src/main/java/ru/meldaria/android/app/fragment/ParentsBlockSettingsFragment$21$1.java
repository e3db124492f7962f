/*
 * On a successful camera request, stores camera index 0 under "$camera-for-motion-detection$" in
 * the app's settings, so the saved choice matches the service.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.ResultCallback;

final class ParentsBlockSettingsFragment$21$1 implements ResultCallback {
	final ParentsBlockSettingsFragment$21 parent;
	ParentsBlockSettingsFragment$21$1(ParentsBlockSettingsFragment$21 parent) {
		this.parent = parent;
	}
	@Override
	public final void onValue(Object value) {
		parent.fragment.getApp().saveInt("$camera-for-motion-detection$", 0);
	}
}

/*
 * On success of the Wi-Fi only request, records SyncMode.WIFI_ONLY as the app's connection type.
 * After the type is saved, it resets the connection of the captured service, if there is one.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor.ResultCallback;
import ru.meldaria.model.SyncMode;

final class ParentsBlockSettingsFragment$4$1 implements ResultCallback {
	final ParentsBlockSettingsFragment$4 parent;
	final ParentsBlockService service;
	ParentsBlockSettingsFragment$4$1(ParentsBlockSettingsFragment$4 parent, ParentsBlockService service) {
		this.parent = parent;
		this.service = service;
	}
	@Override
	public final void onValue(Object value) {
		parent.fragment.getApp().setConnectionType(SyncMode.WIFI_ONLY);
		if(service != null) {
			service.resetConnection();
		}
	}
}

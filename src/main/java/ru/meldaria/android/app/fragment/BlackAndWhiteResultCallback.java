package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.UpnpInvoker;

/**
 * Stores the mode index once the service returns a value. It reads the listener's newMode at that
 * moment.
 */
final class BlackAndWhiteResultCallback
	implements UpnpInvoker.ResultCallback {
	final BlackAndWhiteClickListener clickListener;
	BlackAndWhiteResultCallback(
			BlackAndWhiteClickListener clickListener
		) {
		this.clickListener = clickListener;
	}
	@Override
	public final void onValue(final Object value) {
		clickListener.fragment.getApp().saveInt("$video-mode$", clickListener.newMode.getIndex());
	}
}

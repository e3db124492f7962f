/*
 * Success callback for a black-and-white mode change; it ignores the returned value and saves the
 * listener's newMode key under "$video-mode$".
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class BlackAndWhiteResultCallback
	implements ActionInvocationProcessor.ResultCallback {
	final BlackAndWhiteClickListener clickListener;
	BlackAndWhiteResultCallback(
			BlackAndWhiteClickListener clickListener
		) {
		this.clickListener = clickListener;
	}
	@Override
	public final void onValue(final Object value) {
		clickListener.fragment.getApp().saveString("$video-mode$", clickListener.newMode.getKey());
	}
}

/*
 * Runs when the video mode request fails and calls revertMode, which posts QualityRevertRunnable
 * to restore the previous mode.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class QualityChangeErrorCallback
	implements ActionInvocationProcessor.InvocationCallback {
	final VideoQualityClickListener listener;
	QualityChangeErrorCallback(
			VideoQualityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public final void onInvocationDone(final ActionInvocation invocation) {
		listener.revertMode();
	}
}

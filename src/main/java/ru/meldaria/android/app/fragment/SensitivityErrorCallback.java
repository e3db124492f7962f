/*
 * Error half of the callback pair passed to setMotionDetectorSensitivityDelta. revertDelta posts
 * SensitivityRevertRunnable to the bottom panel, which blinks it and restores previousDelta in the
 * label, the field and the preferences.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

/**
 * On a failed invocation, reverts the delta through revertDelta.
 */
final class SensitivityErrorCallback
	implements ActionInvocationProcessor.InvocationCallback {
	final SensitivityClickListener listener;
	SensitivityErrorCallback(
			SensitivityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public final void onInvocationDone(final ActionInvocation invocation) {
		listener.revertDelta();
	}
}

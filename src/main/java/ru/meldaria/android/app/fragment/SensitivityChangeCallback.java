/*
 * Success callback for a sensitivity change; it posts SensitivityUpdateRunnable to the bottom
 * panel, which updates the label and stored value.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class SensitivityChangeCallback
	implements ActionInvocationProcessor.ResultCallback {
	final SensitivityClickListener listener;
	SensitivityChangeCallback(
			SensitivityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public final void onValue(final Object value) {
		listener.bottomVideoButtons.post(new SensitivityUpdateRunnable(this));
	}
}

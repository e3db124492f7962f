/*
 * Applies a confirmed sensitivity step: shows newDelta in the label and stores it under
 * "$motion-detector-sensitivity-delta$", which onCreateView reads back.
 */
package ru.meldaria.android.app.fragment;

final class SensitivityUpdateRunnable implements Runnable {
	final SensitivityChangeCallback callback;
	SensitivityUpdateRunnable(
			SensitivityChangeCallback callback
		) {
		this.callback = callback;
	}
	@Override
	public void run() {
		callback.listener.sensitivityValue.setText(String.valueOf(callback.listener.newDelta));
		callback.listener.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", callback.listener.newDelta);
	}
}

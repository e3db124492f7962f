/*
 * Undoes a sensitivity step: blinks the bottom panel, shows previousDelta, puts it back into the
 * fragment field the tap already changed, and stores it under the sensitivity key.
 */
package ru.meldaria.android.app.fragment;

final class SensitivityRevertRunnable implements Runnable {
	final SensitivityClickListener listener;
	SensitivityRevertRunnable(
			SensitivityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.bottomVideoButtons.startAnimation(listener.blinkAnimation);
		listener.sensitivityValue.setText(String.valueOf(listener.previousDelta));
		listener.fragment.motionSensitivityDelta = listener.previousDelta;
		listener.fragment.getApp().saveInt("$motion-detector-sensitivity-delta$", listener.previousDelta);
	}
}

/*
 * Steps the fragment's motion sensitivity by one per tap of the increase or decrease button,
 * clamped to -5..5, and sends a changed value to the service. The fragment field changes at once.
 * The label and stored value change only when SensitivityUpdateRunnable runs on success. An error
 * or a missing service posts SensitivityRevertRunnable instead, which restores previousDelta.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;

final class SensitivityClickListener 
	implements View.OnClickListener {
	
	final ParentsCameraFragment fragment;
	final ViewGroup bottomVideoButtons;
	final TextView sensitivityValue;
	final Animation blinkAnimation;

	/**
	 * Written on each tap and read by the runnables posted afterwards.
	 */
	public int previousDelta;
	public int newDelta;
	
	SensitivityClickListener(
			ParentsCameraFragment fragment,
			ViewGroup bottomVideoButtons,
			TextView sensitivityValue,
			Animation blinkAnimation
		) {
		this.fragment = fragment;
		this.bottomVideoButtons = bottomVideoButtons;
		this.sensitivityValue = sensitivityValue;
		this.blinkAnimation = blinkAnimation;
	}
	@Override
	public final void onClick(final View v) {
		previousDelta = fragment.motionSensitivityDelta;
		switch (v.getId()) {
		case R.id.parents_block_camera_fragment_$motion_detector_sensitivity_decrease$_button:
			fragment.motionSensitivityDelta--;
			if (fragment.motionSensitivityDelta < -5) {
				fragment.motionSensitivityDelta = -5;
			}
			break;
		case R.id.parents_block_camera_fragment_$motion_detector_sensitivity_increase$_button:
			fragment.motionSensitivityDelta++;
			if (fragment.motionSensitivityDelta > 5) {
				fragment.motionSensitivityDelta = 5;
			}
			break;
		default:
			// Clicks from any other view change nothing except previousDelta, which was already
			// copied above.
			return;
		}
		newDelta = fragment.motionSensitivityDelta;
		// Example: at 5, an increase gives 6, which is clamped back to 5; previous and new are
		// equal, so no request is sent and nothing is reverted.
		if (previousDelta != newDelta) {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-set-motion-detector-sensitivity-delta[parents-block-service is null]");
				revertDelta();
			} else {
				service.setMotionDetectorSensitivityDelta(
						fragment.motionSensitivityDelta,
						new SensitivityChangeCallback(this),
						new SensitivityErrorCallback(this)
					);
			}
		}
	}

	final void revertDelta() {
		bottomVideoButtons.post(new SensitivityRevertRunnable(this));
	}
}

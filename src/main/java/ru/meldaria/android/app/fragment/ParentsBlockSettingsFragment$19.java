/*
 * Handles clicks on the noise detector sensitivity decrease and increase buttons, stepping the
 * fragment's shared noiseDetectorSensitivityDelta by one and keeping it within -5..5. When the
 * value really changes, it is pushed to the baby block service or to the parents block service,
 * depending on the app face. If the needed service is absent, the change is logged and a revert is
 * posted to the anchor view.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$19 implements View.OnClickListener {
	/* Sensitivity before and after the last click */
	public int previousSensitivity;
	public int newSensitivity;
	final ParentsBlockSettingsFragment fragment;
	final TextView sensitivityText;
	final View anchor;
	final Animation animation;
	ParentsBlockSettingsFragment$19(ParentsBlockSettingsFragment fragment, TextView sensitivityText, View anchor, Animation animation) {
		this.fragment = fragment;
		this.sensitivityText = sensitivityText;
		this.anchor = anchor;
		this.animation = animation;
	}
	@Override
	public final void onClick(View view) {
		// Captured before the step, so a click at a limit can be detected below as no change.
		previousSensitivity = fragment.noiseDetectorSensitivityDelta;
		if(view.getId() == R.id.settings_screen_$noise_detector_sensitivity_decrease$_button) {
			fragment.noiseDetectorSensitivityDelta--;
			// Clamp: at -5 a decrease gives -6, which is reset to -5, so previous equals new and
			// nothing is sent.
			if(fragment.noiseDetectorSensitivityDelta < -5) {
				fragment.noiseDetectorSensitivityDelta = -5;
			}
		} else if(view.getId() != R.id.settings_screen_$noise_detector_sensitivity_increase$_button) {
			return;
		} else {
			fragment.noiseDetectorSensitivityDelta++;
			if(fragment.noiseDetectorSensitivityDelta > 5) {
				fragment.noiseDetectorSensitivityDelta = 5;
			}
		}
		newSensitivity = fragment.noiseDetectorSensitivityDelta;
		if(previousSensitivity != newSensitivity) {
			if(fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
				BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-noise-detector-sensitivity-delta[baby-block-service is null]");
					revertSensitivity();
				} else {
					// In baby block mode the value is applied directly and the text is updated at
					// once.
					service.setNoiseDetectorSensitivityDelta2(fragment.noiseDetectorSensitivityDelta);
					sensitivityText.setText(String.valueOf(newSensitivity));
				}
			} else {
				ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-noise-detector-sensitivity-delta[parents-block-service is null]");
					revertSensitivity();
				} else {
					// In other modes the outcome arrives later through the two callbacks built
					// from this listener.
					service.setNoiseDetectorSensitivityDelta(fragment.noiseDetectorSensitivityDelta, new ParentsBlockSettingsFragment$19$1(this), new ParentsBlockSettingsFragment$19$2(this));
				}
			}
		}
	}
	/**
	 * Posting to the anchor runs the revert on the UI thread after the current click finishes.
	 */
	final void revertSensitivity() {
		anchor.post(new ParentsBlockSettingsFragment$19$3(this));
	}
}

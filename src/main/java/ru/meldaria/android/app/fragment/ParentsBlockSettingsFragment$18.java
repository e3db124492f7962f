/*
 * Handles clicks on the motion detector sensitivity decrease and increase buttons. onClick keeps
 * the fragment's motionDetectorSensitivityDelta in previousValue, steps the delta by one within
 * -5..5, and keeps the result in newValue. Only a changed value goes to the block service of the
 * current app face. The baby block path sends it without callbacks and shows it at once. The
 * parents path passes $18$1, which displays and stores the value, and $18$2, which rolls it back.
 * A missing service also leads to revertSensitivity, which posts $18$3.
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

final class ParentsBlockSettingsFragment$18 implements View.OnClickListener {
	public int previousValue;
	final ParentsBlockSettingsFragment fragment;
	public int newValue;
	final TextView textView;
	final View anchorView;
	final Animation animation;

	ParentsBlockSettingsFragment$18(ParentsBlockSettingsFragment fragment, TextView textView, View anchorView, Animation animation) {
		super();
		this.fragment = fragment;
		this.textView = textView;
		this.anchorView = anchorView;
		this.animation = animation;
	}

	@Override
	public final void onClick(View view) {
		// This is recorded before the view id is checked, so a click from an unknown view still
		// overwrites previousValue.
		previousValue=this.fragment.motionDetectorSensitivityDelta;
		if(view.getId() == R.id.settings_screen_$motion_detector_sensitivity_decrease$_button) {
			this.fragment.motionDetectorSensitivityDelta--;
			if(this.fragment.motionDetectorSensitivityDelta < -5) {
				this.fragment.motionDetectorSensitivityDelta = -5;
			}
		}else if(view.getId() == R.id.settings_screen_$motion_detector_sensitivity_increase$_button) {
			this.fragment.motionDetectorSensitivityDelta++;
			// Example: at 5 an increase gives 6, which is clamped to 5. The values match, so
			// nothing is sent and the text is left alone.
			if(this.fragment.motionDetectorSensitivityDelta > 5) {
				this.fragment.motionDetectorSensitivityDelta = 5;
			}
		}else {
			return;
		}
		newValue=this.fragment.motionDetectorSensitivityDelta;
		if(previousValue != newValue) {
			if(this.fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
				BabyBlockService service = this.fragment.getApp().getService(BabyBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-motion-detector-sensitivity-delta[baby-block-service is null]");
					this.revertSensitivity();
				}else {
					service.setMotionDetectorSensitivityDelta2(this.fragment.motionDetectorSensitivityDelta);
					// This path shows the new value right away but never calls saveInt or
					// saveSettings.
					textView.setText(String.valueOf(newValue));
				}
			}else {
				ParentsBlockService service = this.fragment.getApp().getService(ParentsBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-motion-detector-sensitivity-delta[parents-block-service is null]");
					this.revertSensitivity();
				}else {
					service.setMotionDetectorSensitivityDelta(this.fragment.motionDetectorSensitivityDelta, new ParentsBlockSettingsFragment$18$1(this), new ParentsBlockSettingsFragment$18$2(this));
				}
			}
		}
	}

	final void revertSensitivity() {
		this.anchorView.post(new ParentsBlockSettingsFragment$18$3(this));
	}
}

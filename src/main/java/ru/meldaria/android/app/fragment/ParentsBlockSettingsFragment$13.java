/*
 * Handles clicks on the cry detector sensitivity decrease and increase buttons. onClick keeps the
 * fragment's cryDetectorSensitivityDelta in previousValue, steps the delta by one within -5..5,
 * and keeps the result in newValue. A changed value goes to the block service of the current app
 * face. The baby block path sends it without callbacks and updates the text at once. The parents
 * path passes $13$1 to show and store the value, and $13$2 to roll it back. revertSensitivity is
 * the shared undo and posts $13$3.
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

final class ParentsBlockSettingsFragment$13 implements View.OnClickListener {
	/**
	 * previousValue and newValue are set by onClick and read later by the posted runnables, so
	 * they always hold the values of the latest effective click.
	 */
	public int previousValue;
	final ParentsBlockSettingsFragment fragment;
	public int newValue;
	final TextView textView;
	final View anchorView;
	final Animation animation;

	ParentsBlockSettingsFragment$13(ParentsBlockSettingsFragment fragment, TextView textView, View anchorView, Animation animation) {
		super();
		this.fragment = fragment;
		this.textView = textView;
		this.anchorView = anchorView;
		this.animation = animation;
	}

	@Override
	public final void onClick(View view) {
		previousValue=this.fragment.cryDetectorSensitivityDelta;
		if(view.getId() == R.id.settings_screen_$cry_detector_sensitivity_decrease$_button) {
			this.fragment.cryDetectorSensitivityDelta--;
			// Example: at -5 a decrease gives -6, which is clamped back to -5. previousValue then
			// equals newValue and no service is called.
			if(this.fragment.cryDetectorSensitivityDelta < -5) {
				this.fragment.cryDetectorSensitivityDelta = -5;
			}
		}else if(view.getId() == R.id.settings_screen_$cry_detector_sensitivity_increase$_button) {
			this.fragment.cryDetectorSensitivityDelta++;
			if(this.fragment.cryDetectorSensitivityDelta > 5) {
				this.fragment.cryDetectorSensitivityDelta = 5;
			}
		}else {
			return;
		}
		newValue=this.fragment.cryDetectorSensitivityDelta;
		if(previousValue != newValue) {
			if(this.fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
				BabyBlockService service = this.fragment.getApp().getService(BabyBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-cry-detector-sensitivity-delta[baby-block-service is null]");
					this.revertSensitivity();
				}else {
					service.setCryDetectorSensitivityDelta2(this.fragment.cryDetectorSensitivityDelta);
					// The text is set directly because this call takes no callbacks. Nothing is
					// written to storage on this path.
					textView.setText(String.valueOf(newValue));
				}
			}else {
				ParentsBlockService service = this.fragment.getApp().getService(ParentsBlockService.class);
				if(service == null) {
					Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-cry-detector-sensitivity-delta[parents-block-service is null]");
					this.revertSensitivity();
				}else {
					service.setCryDetectorSensitivityDelta(this.fragment.cryDetectorSensitivityDelta, new ParentsBlockSettingsFragment$13$1(this), new ParentsBlockSettingsFragment$13$2(this));
				}
			}
		}
	}

	final void revertSensitivity() {
		this.anchorView.post(new ParentsBlockSettingsFragment$13$3(this));
	}
}

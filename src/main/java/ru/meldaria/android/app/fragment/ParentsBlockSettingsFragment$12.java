/*
 * Handles a click on a camera radio button by passing the value 1 to the
 * camera-for-motion-detection call of the block service that matches the app face. The baby block
 * call takes no callbacks. The parents block call is given two callbacks that hold this listener
 * as their outer reference. When the needed service is missing, only a warning is logged, and
 * restoreRadioButtons redraws the pair.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import org.mivetra.Clog;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$12 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final RadioButton button;
	final Animation animation;
	final RadioButton otherButton;

	ParentsBlockSettingsFragment$12(ParentsBlockSettingsFragment fragment, RadioButton button, Animation animation, RadioButton otherButton) {
		super();
		this.fragment = fragment;
		this.button = button;
		this.animation = animation;
		this.otherButton = otherButton;
	}

	@Override
	public final void onClick(View v) {
		if(this.fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
			BabyBlockService service = this.fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-camera-for-detection[parents-block-service is null]");
				this.restoreRadioButtons();
			}else {
				// No callbacks are passed here, so the radio buttons stay as the user clicked
				// them. The 1 is wrapped as an unsigned four-byte integer.
				service.setCameraForMotionDetection2(new UnsignedIntegerFourBytes(1L));
			}
		}else {
			ParentsBlockService service = this.fragment.getApp().getService(ParentsBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-camera-for-detection[parents-block-service is null]");
				this.restoreRadioButtons();
			}else {
				// The same value, 1, is passed here as a plain int, together with a result
				// callback and an invocation callback.
				service.setCameraForMotionDetection(1, new ParentsBlockSettingsFragment$12$1(this), new ParentsBlockSettingsFragment$12$2(this));
			}
		}
	}

	final void restoreRadioButtons() {
		// View.post queues the runnable on the button's message queue. The animation and
		// updateCameraRadio then run on the UI thread, whatever thread calls this method.
		this.button.post(new ParentsBlockSettingsFragment$12$3(this));
	}
}

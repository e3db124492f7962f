/*
 * Click listener for the radio that chooses camera 0 for motion detection. In baby block mode it
 * sets the camera directly through the baby block service. Otherwise it sends the request through
 * the parents block service, with a result callback that saves the choice and an invocation
 * callback that reverts the radios. Whenever the needed service is missing, it logs a warning and
 * posts a revert.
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

final class ParentsBlockSettingsFragment$21 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final RadioButton radio;
	final Animation animation;
	final RadioButton otherRadio;
	ParentsBlockSettingsFragment$21(ParentsBlockSettingsFragment fragment, RadioButton radio, Animation animation, RadioButton otherRadio) {
		this.fragment = fragment;
		this.radio = radio;
		this.animation = animation;
		this.otherRadio = otherRadio;
	}
	@Override
	public final void onClick(View v) {
		if(fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
			BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-camera-for-detection[baby-block-service is null]");
				revertRadio();
			} else {
				// The baby block side takes the camera index as a UPnP four-byte unsigned integer.
				service.setCameraForMotionDetection2(new UnsignedIntegerFourBytes(0l));
			}
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-camera-for-detection[parents-block-service is null]");
				revertRadio();
			} else {
				service.setCameraForMotionDetection(0, new ParentsBlockSettingsFragment$21$1(this), new ParentsBlockSettingsFragment$21$2(this));
			}
		}
	}
	final void revertRadio() {
		radio.post(new ParentsBlockSettingsFragment$21$3(this));
	}
}

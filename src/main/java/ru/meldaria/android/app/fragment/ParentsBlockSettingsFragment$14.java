/*
 * Handles a click on a cry alert radio button. On the parents block it stores false under the
 * ringtone-on-cry key and calls saveSettings. On the baby block it changes no setting: with or
 * without BabyBlockService, refreshRadioButtons posts $14$1, which animates both buttons and
 * passes them to updateCryAlertRadio. The service lookup only decides whether a warning is logged.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$14 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final RadioButton button;
	final Animation animation;
	final RadioButton otherButton;

	ParentsBlockSettingsFragment$14(ParentsBlockSettingsFragment fragment, RadioButton button, Animation animation, RadioButton otherButton) {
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
			if(service == null) {// case service is null and baby block is set
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-voice-on-cry[baby-block-service is null]");
				this.refreshRadioButtons();
			}else {
				// nothing is changed on the baby block, the buttons are restored
				this.refreshRadioButtons();
			}
		}else {// here at block side is parents block set
			this.fragment.getApp().saveBoolean("$ringtone-on-cry$", false);
			this.fragment.getApp().saveSettings();
		}
	}
	
	private void refreshRadioButtons() {
		this.button.post(new ParentsBlockSettingsFragment$14$1(this));
	}
}

/*
 * Handles a click on a cry alert radio button that, on the parents block, stores true under the
 * ringtone-on-cry key and calls saveSettings. On the baby block it changes no setting. With or
 * without BabyBlockService it calls refreshRadioButtons, which posts $15$1 so that both buttons
 * are animated and passed to updateCryAlertRadio on the UI thread. A missing service only adds a
 * warning to the log.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$15 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final RadioButton button;
	final Animation animation;
	final RadioButton otherButton;

	ParentsBlockSettingsFragment$15(ParentsBlockSettingsFragment fragment, RadioButton button, Animation animation, RadioButton otherButton) {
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
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-siren-on-cry[baby-block-service is null]");
				this.refreshRadioButtons();
			}else {
				// nothing is changed on the baby block, the buttons are restored
				this.refreshRadioButtons();
			}
		}else {
			this.fragment.getApp().saveBoolean("$ringtone-on-cry$", true);
			this.fragment.getApp().saveSettings();
		}
	}
	
	private void refreshRadioButtons() {
		this.button.post(new ParentsBlockSettingsFragment$15$1(this));
	}
}

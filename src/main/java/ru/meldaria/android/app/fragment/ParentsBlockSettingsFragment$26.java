/*
 * Listener for the keep-screen-on toggle. In baby block mode the new state goes straight to the
 * baby block service. In other modes it is sent through the parents block service, with a result
 * callback that saves it and an invocation callback that reverts it. A missing service logs a
 * warning and restores the stored value.
 */
package ru.meldaria.android.app.fragment;

import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$26 implements CompoundButton.OnCheckedChangeListener {
	/* Set while a reverted state is posted, so that change is not sent again */
	boolean ignoreNextChange;
	final ParentsBlockSettingsFragment fragment;
	final ToggleButton toggleButton;
	final Animation animation;
	ParentsBlockSettingsFragment$26(ParentsBlockSettingsFragment fragment, ToggleButton toggleButton, Animation animation) {
		this.fragment = fragment;
		this.toggleButton = toggleButton;
		this.animation = animation;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonview, boolean on) {
		// The baby block branch is checked before ignoreNextChange, so in that mode the flag is
		// neither read nor cleared.
		if(fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
			BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-always-be-keep-screen-on[baby-block-service is null]");
				revertCheckedState();
			} else {
				service.setAlwaysBeKeepScreenOn2(on);
			}
		} else if(ignoreNextChange) {
			ignoreNextChange = false;
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-always-be-keep-screen-on[parents-block-service is null]");
				revertCheckedState();
			} else {
				service.setAlwaysBeKeepScreenOn(toggleButton.isChecked(), new ParentsBlockSettingsFragment$26$1(this), new ParentsBlockSettingsFragment$26$2(this));
			}
		}
	}
	final void revertCheckedState() {
		ignoreNextChange = true;
		toggleButton.post(new ParentsBlockSettingsFragment$26$3(this));
	}
}

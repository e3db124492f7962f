package ru.meldaria.android.app.fragment;

import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

/**
 * Ringtone-on-disconnect toggle listener. In baby block mode the change is never applied, and
 * the toggle is always reset to the app's value. In other modes the new state goes straight to
 * the app.
 */
final class ParentsBlockSettingsFragment$2 implements CompoundButton.OnCheckedChangeListener {
	final ParentsBlockSettingsFragment fragment;
	final ToggleButton toggleButton;
	final Animation animation;
	ParentsBlockSettingsFragment$2(ParentsBlockSettingsFragment fragment, ToggleButton toggleButton, Animation animation) {
		this.fragment = fragment;
		this.toggleButton = toggleButton;
		this.animation = animation;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonview, boolean on) {
		if(fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
			BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-always-be-keep-screen-on[baby-block-service is null]");
				resetToggle();
			} else {
				resetToggle();
			}
		} else {
			fragment.getApp().setRingtoneOnDisconnect(on);
		}
	}
	/**
	 * Posting defers setChecked until this callback has returned, so the reset does not run inside
	 * the listener call.
	 */
	private final void resetToggle() {
		toggleButton.post(new ParentsBlockSettingsFragment$2$1(this));
	}
}

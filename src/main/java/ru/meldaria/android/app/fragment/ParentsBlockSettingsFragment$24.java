/*
 * Listener for the motion detection debug-mode toggle, which always goes through the parents block
 * service. Each user change is sent with two callbacks, and a missing service logs a warning and
 * reverts. To revert, it sets ignoreNextChange and then posts a flip. The flip's own
 * checked-change call is absorbed by the flag, so it is not sent back to the service.
 */
package ru.meldaria.android.app.fragment;

import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;

final class ParentsBlockSettingsFragment$24 implements CompoundButton.OnCheckedChangeListener {
	/* Set while a reverted state is posted, so that change is not sent again */
	boolean ignoreNextChange;
	final ParentsBlockSettingsFragment fragment;
	final ToggleButton toggleButton;
	final Animation animation;
	ParentsBlockSettingsFragment$24(ParentsBlockSettingsFragment fragment, ToggleButton toggleButton, Animation animation) {
		this.fragment = fragment;
		this.toggleButton = toggleButton;
		this.animation = animation;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonview, boolean on) {
		// The flag absorbs exactly one change, the one produced by the posted flip.
		if(ignoreNextChange) {
			ignoreNextChange = false;
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-camera-for-detection[parents-block-service is null]");
				revertCheckedState();
			} else {
				service.setDebugModeMotionDetection(toggleButton.isChecked(), new ParentsBlockSettingsFragment$24$1(this), new ParentsBlockSettingsFragment$24$2(this));
			}
		}
	}
	final void revertCheckedState() {
		ignoreNextChange = true;
		toggleButton.post(new ParentsBlockSettingsFragment$24$3(this));
	}
}

/*
 * Listener for the vibration toggle. Only in parents block mode is the new state saved under
 * "$notification-settings-vibration-enabled$" and the app told that its settings changed. In every
 * other mode the toggle is posted back to the stored value.
 */
package ru.meldaria.android.app.fragment;

import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$22 implements CompoundButton.OnCheckedChangeListener {
	final ParentsBlockSettingsFragment fragment;
	final ToggleButton toggleButton;
	final Animation animation;
	/* Vibration setting before the change, restored when the change is reverted */
	boolean previousVibration;
	ParentsBlockSettingsFragment$22(ParentsBlockSettingsFragment fragment, ToggleButton toggleButton, Animation animation) {
		this.fragment = fragment;
		this.toggleButton = toggleButton;
		this.animation = animation;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonview, boolean on) {
		// Read before any save, defaulting to true, so that a revert has the stored value to
		// restore.
		previousVibration = fragment.getApp().loadBoolean("$notification-settings-vibration-enabled$", true);
		if(fragment.getApp().getAppFace() == BlockScreen.PARENTS_BLOCK) {
			if(on) {
				fragment.getApp().saveBoolean("$notification-settings-vibration-enabled$", true);
			} else {
				fragment.getApp().saveBoolean("$notification-settings-vibration-enabled$", false);
			}
			fragment.getApp().notifySettingsChanged();
		} else {
			// Both branches revert. The posted setChecked fires this listener again, which rereads
			// the same stored value and posts a setChecked that no longer changes the state, so
			// the cycle ends there.
			BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-on-\u0441hecked-\u0441hanged[baby-block-service is null]");
				revertToggle();
			} else {
				revertToggle();
			}
		}
	}
	private final void revertToggle() {
		toggleButton.post(new ParentsBlockSettingsFragment$22$1(this));
	}
}

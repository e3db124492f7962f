/*
 * Handles a click on the check box that drives the ringtone-on-motion flag; otherCheckBox is the
 * bell box. Before anything else it loads both stored flags, with ringtone defaulting to false and
 * bell to true, for a possible restore. On the parents block a checked box stores ringtone true
 * and bell false and unchecks the other box, while an unchecked box stores ringtone false.
 * saveSettings runs after either. On the baby block nothing is stored, and refreshCheckBoxes posts
 * $17$1 to reset both boxes from the loaded flags.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

final class ParentsBlockSettingsFragment$17 implements View.OnClickListener {
	boolean bellOnMotion;
	final ParentsBlockSettingsFragment fragment;
	boolean ringtoneOnMotion;
	final CheckBox checkBox;
	final CheckBox otherCheckBox;
	final Animation animation;

	ParentsBlockSettingsFragment$17(ParentsBlockSettingsFragment fragment, CheckBox checkBox, CheckBox otherCheckBox, Animation animation) {
		super();
		this.fragment = fragment;
		this.checkBox = checkBox;
		this.otherCheckBox = otherCheckBox;
		this.animation = animation;
	}

	@Override
	public final void onClick(View view) {
		ringtoneOnMotion=this.fragment.getApp().loadBoolean("$ringtone-on-motion$", false);
		bellOnMotion=this.fragment.getApp().loadBoolean("$bell-on-motion$", true);
		if(this.fragment.getApp().getAppFace() == BlockScreen.PARENTS_BLOCK) {
			if(this.checkBox.isChecked()) {
				this.fragment.getApp().saveBoolean("$ringtone-on-motion$", true);
				this.fragment.getApp().saveBoolean("$bell-on-motion$", false);
				this.otherCheckBox.setChecked(false);
			}else {
				this.fragment.getApp().saveBoolean("$ringtone-on-motion$", false);
			}
			this.fragment.getApp().saveSettings();
		}else {
			BabyBlockService service = this.fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-on-\u0441hecked-\u0441hanged[baby-block-service is null]");
				this.refreshCheckBoxes();
			}else {
				// nothing is changed on the baby block, the check boxes are restored
				this.refreshCheckBoxes();
			}
		}
	}
	
	private void refreshCheckBoxes() {
		// The runnable is queued on otherCheckBox, but it updates both boxes.
		this.otherCheckBox.post(new ParentsBlockSettingsFragment$17$1(this));
	}
}

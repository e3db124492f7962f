/*
 * Flips the light button on each tap, sends the new selected state to the service through
 * setLightEnabled, and stores it under "$light-video-button-selected$" for onCreateView to
 * restore.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ImageButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;

final class LightClickListener 
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final ImageButton light;
	LightClickListener(
			ParentsCameraFragment fragment,
			ImageButton light
		) {
		this.fragment = fragment;
		this.light = light;
	}
	@Override
	public final void onClick(final View v) {
		// Without an activity or a service the tap is only logged and the button keeps its state,
		// so the button changes only when the service is told as well.
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-light-video[activity is null]");
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-click-light-video[parents-block-service is null]");
			} else {
				if (light.isSelected()) {
					light.setSelected(false);
				} else {
					light.setSelected(true);
				}
				boolean selected = light.isSelected();
				service.setLightEnabled(selected);
				fragment.getApp().saveBoolean("$light-video-button-selected$", selected);
			}
		}
	}
}

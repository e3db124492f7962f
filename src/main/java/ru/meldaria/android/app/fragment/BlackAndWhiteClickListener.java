/*
 * Handles taps on the black-and-white button. It switches the streamer's black-and-white filter,
 * flips the button's selected state and derives the matching video mode from the fragment's
 * current mode. When the stored flag differs from the new state, it saves the flag, updates the
 * fragment's mode and asks the service to apply that mode. BlackAndWhiteResultCallback then saves
 * the mode key once the service reports success.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ImageButton;

import org.mivetra.Clog;

import mobi.melmevia.bm.video.VideoModeType;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;

final class BlackAndWhiteClickListener 
	implements View.OnClickListener {
	
	final ParentsCameraFragment fragment;
	final ImageButton blackAndWhite;

	/**
	 * Both fields are written on each handled tap; BlackAndWhiteResultCallback later reads newMode
	 * to save its key.
	 */
	public VideoModeType previousMode;
	public VideoModeType newMode;

	BlackAndWhiteClickListener(
			ParentsCameraFragment fragment,
			ImageButton blackAndWhiteMode
		) {
		this.fragment = fragment;
		this.blackAndWhite = blackAndWhiteMode;
	}
	@Override
	public final void onClick(final View v) {
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-[activity is null]");
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-click-black-and-white-mode[parents-block-service is null]");
			} else {
				MediaStreamRedirector videoStreamer = service.getVideoStreamer();
				if (videoStreamer == null) {
					Clog.w(ParentsCameraFragment.TAG, "can-not-click-black-and-white-mode[parents-block-service is null]");
				} else {
					// Whether anything is sent depends on the stored flag, not on the button.
					// Example: the stored flag is true and the button is unselected; the tap
					// selects the button, newState is true, so nothing is saved and no mode
					// request goes out.
					boolean oldState = fragment.getApp().loadBoolean("$video_surface_black_and_wite_mode$", false);
					if (blackAndWhite.isSelected()) {
						videoStreamer.disableBlackAndWhite();
						blackAndWhite.setSelected(false);
						previousMode = fragment.videoMode;
						newMode = VideoModeType.toColor(previousMode);
					} else {
						videoStreamer.enableBlackAndWhite();
						blackAndWhite.setSelected(true);
						previousMode = fragment.videoMode;
						newMode = VideoModeType.toBlackAndWhite(previousMode);
					}
					boolean newState = blackAndWhite.isSelected();
					if (oldState != newState) {
						fragment.getApp().saveBoolean("$video_surface_black_and_wite_mode$", newState);
						fragment.videoMode = newMode;
						service.setVideoMode(newMode, new BlackAndWhiteResultCallback(this), null);
					}
				}
			}
		}
	}
}

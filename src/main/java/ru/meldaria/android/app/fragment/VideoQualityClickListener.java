/*
 * Handles the three quality buttons. It maps the clicked id to 240p, 360p or 480p and converts it
 * to the black-and-white variant when the stored black-and-white flag is on. It then closes the
 * quality menu and, if the mode differs from the fragment's current one, asks the service to apply
 * it. Success goes through QualityChangeCallback; a failure or a missing service goes through
 * revertMode.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.video.VideoModeType;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;

final class VideoQualityClickListener implements View.OnClickListener {
	
	final ParentsCameraFragment fragment;
	final View qualityButtons;
	final View root;
	final TextView qualityLabel;
	final Animation blinkAnimation;

	public VideoModeType previousMode;
	public VideoModeType newMode;

	VideoQualityClickListener(
			ParentsCameraFragment fragment, View qualityButtons,
			View root, TextView videoQualityView, Animation animation
		) {
		this.fragment = fragment;
		this.qualityButtons = qualityButtons;
		this.root = root;
		this.qualityLabel = videoQualityView;
		this.blinkAnimation = animation;
	}
	@Override
	public final void onClick(final View v) {
		previousMode = fragment.videoMode;
		switch (v.getId()) {
		case R.id.parents_block_camera_fragment_$240p$_button:
			newMode = VideoModeType.C240P;
			break;
		case R.id.parents_block_camera_fragment_$360p$_button:
			newMode = VideoModeType.C360P;
			break;
		case R.id.parents_block_camera_fragment_$480p$_button:
			newMode = VideoModeType.C480P;
			break;
		default:
			// Other view ids return before the menu is closed.
			return;
		}
		boolean blackAndWhiteOn = fragment.getApp().loadBoolean("$video_surface_black_and_wite_mode$", false);
		if (blackAndWhiteOn) {
			newMode = VideoModeType.toBlackAndWhite(newMode);
		}
		qualityButtons.setVisibility(View.INVISIBLE);
		// Example: the current mode is the value toBlackAndWhite gives for 360p, and 360p is
		// tapped with the flag on; the converted mode equals the current one, so no request is
		// sent.
		if (previousMode != newMode) {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-set-motion-detector-sensitivity-delta[parents-block-service is null]");
				revertMode();
			} else {
				service.setVideoMode(
						newMode, new QualityChangeCallback(this), new QualityChangeErrorCallback(this)
					);
			}
		}
	}
	final void revertMode() {
		qualityLabel.post(new QualityRevertRunnable(this));
	}
}

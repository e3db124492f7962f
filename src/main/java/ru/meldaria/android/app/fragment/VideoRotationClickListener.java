/*
 * Rotates the video surface on tap and saves the resulting angle under
 * "$video_surface_view_rotation_angle$", which onCreateView restores. The step size is decided
 * inside VideoSurfaceView.rotate. The tap only logs unless both the activity and
 * ParentsBlockService are present.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

import org.mivetra.Clog;

import ru.meldaria.android.app.motion.VideoSurfaceView;
import ru.meldaria.android.app.service.ParentsBlockService;

final class VideoRotationClickListener
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final VideoSurfaceView videoView;
	VideoRotationClickListener(
			ParentsCameraFragment fragment,
			VideoSurfaceView videoView
		) {
		this.fragment = fragment;
		this.videoView = videoView;
	}
	@Override
	public final void onClick(final View v) {
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-video-rotation[activity is null]");
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-click-video-rotation[parents-block-service is null]");
			} else {
				videoView.rotate();
				Clog.d(ParentsCameraFragment.TAG, "Set new video-rotation angle " + videoView.getVideoRotation());
				fragment.getApp().saveInt("$video_surface_view_rotation_angle$", videoView.getVideoRotation());
			}
		}
	}
}

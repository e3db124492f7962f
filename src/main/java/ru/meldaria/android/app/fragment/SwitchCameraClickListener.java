/*
 * Starts a camera switch on tap. It asks the service to switch and gives
 * MotionCameraSwitchCallback the stored camera index, so the callback can store the other index on
 * success. It then installs SwitchCameraFrameCallback on the streamer, so the next frame brings up
 * the switching placeholder.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

import org.mivetra.Clog;

import ru.meldaria.android.app.motion.VideoSurfaceView;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;

final class SwitchCameraClickListener implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final VideoSurfaceView videoView;
	SwitchCameraClickListener(
			ParentsCameraFragment fragment,
			VideoSurfaceView videoView
		) {
		this.fragment = fragment;
		this.videoView = videoView;
	}
	@Override
	public final void onClick(final View v) {
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-switch-camera[activity is null]");
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-switch-camera[parents-block-service is null]");
			} else {
				// Read before the switch request, because the callback saves the flip of this old
				// index.
				int cameraId = fragment.getApp().loadInt("$camera-for-motion-detection$", 0);
				service.switchCamera(new MotionCameraSwitchCallback(this, cameraId));
				
				final MediaStreamRedirector videoStreamer = service.getVideoStreamer();
				if (videoStreamer == null) {
					Clog.w(ParentsCameraFragment.TAG, "can-not-switch-camera[media-stream-redirector is null]");
				} else {
					videoStreamer.setFrameCallback(new SwitchCameraFrameCallback(this, videoStreamer));
				}
			}
		}
	}
}

/*
 * Commits a video mode through the label's message queue. It sets the label text from the mode's
 * label, stores the mode in the fragment's videoMode and saves its key under "$video-mode$". Used
 * after a confirmed quality change and after a reset-video-mode history event.
 */
package ru.meldaria.android.app.fragment;

import android.widget.TextView;

import mobi.melmevia.bm.video.VideoModeType;

final class VideoModeApplyRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final TextView qualityView;
	final VideoModeType videoMode;
	VideoModeApplyRunnable(
			ParentsCameraFragment fragment,
			TextView qualityView, VideoModeType videoMode
		) {
		this.fragment = fragment;
		this.qualityView = qualityView;
		this.videoMode = videoMode;
	}
	@Override
	public final void run() {
		qualityView.setText(VideoModeType.getLabel(videoMode));
		fragment.videoMode = videoMode;
		fragment.getApp().saveString("$video-mode$", videoMode.getKey());
	}
}

/*
 * Toggles the one-to-one button: selecting it pauses the video surface and deselecting it resumes
 * playback, so the button state follows the pause state this listener sets. The result is stored
 * under "$video-surface-one-to-one-mode$", and OneToOneRunnable or OneToOneOffRunnable replays it
 * on the next view creation.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ImageButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.motion.VideoSurfaceView;

final class OneToOneClickListener 
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final ImageButton oneToOneMode;
	final VideoSurfaceView videoView;
	OneToOneClickListener(
			ParentsCameraFragment fragment,
			ImageButton oneToOneMode,
			VideoSurfaceView videoView
		) {
		this.fragment = fragment;
		this.oneToOneMode = oneToOneMode;
		this.videoView = videoView;
	}
	@Override
	public final void onClick(final View v) {
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-[activity is null]");
		} else {
			if (oneToOneMode.isSelected()) {
				videoView.setPaused(false);
				oneToOneMode.setSelected(false);
			} else {
				videoView.setPaused(true);
				oneToOneMode.setSelected(true);
			}
			boolean isOneToOneEnabled = oneToOneMode.isSelected();
			fragment.getApp().saveBoolean("$video-surface-one-to-one-mode$", isOneToOneEnabled);
		}
	}
}

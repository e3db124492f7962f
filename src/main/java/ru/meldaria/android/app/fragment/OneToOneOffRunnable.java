/*
 * Replays the stored one-to-one "off" state one second after view creation. It deselects the
 * button and unpauses the video surface, as OneToOneClickListener does when switching the mode
 * off.
 */
package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

import ru.meldaria.android.app.motion.VideoSurfaceView;

final class OneToOneOffRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final ImageButton oneToOneMode;
	final VideoSurfaceView videoView;
	OneToOneOffRunnable(
			ParentsCameraFragment fragment,
			ImageButton oneToOneMode,
			VideoSurfaceView videoView
		) {
		this.fragment = fragment;
		this.oneToOneMode = oneToOneMode;
		this.videoView = videoView;
	}
	@Override
	public final void run() {
		oneToOneMode.setSelected(false);
		videoView.setPaused(false);
	}
}

/*
 * Replays the stored one-to-one "on" state one second after view creation: the button gets the
 * stored flag and the video surface is paused. onCreateView posts this only when that flag is
 * true, so the button ends up selected.
 */
package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

import ru.meldaria.android.app.motion.VideoSurfaceView;

final class OneToOneRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final ImageButton oneToOneMode;
	final boolean isOneToOneMode;
	final VideoSurfaceView videoView;
	OneToOneRunnable(
			ParentsCameraFragment fragment,
			ImageButton oneToOneMode, boolean isOneToOneMode,
			VideoSurfaceView videoView
		) {
		this.fragment = fragment;
		this.oneToOneMode = oneToOneMode;
		this.isOneToOneMode = isOneToOneMode;
		this.videoView = videoView;
	}
	@Override
	public final void run() {
		oneToOneMode.setSelected(this.isOneToOneMode);
		videoView.setPaused(true);
	}
}

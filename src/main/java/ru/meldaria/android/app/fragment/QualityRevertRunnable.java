/*
 * Restores previousMode after a failed or impossible quality change. It blinks the label, resets
 * the label text and the fragment's videoMode, and saves the previous key under "$video-mode$".
 */
package ru.meldaria.android.app.fragment;

import mobi.melmevia.bm.video.VideoModeType;

final class QualityRevertRunnable implements Runnable {
	final VideoQualityClickListener listener;
	QualityRevertRunnable(
			VideoQualityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.qualityLabel.startAnimation(listener.blinkAnimation);
		listener.qualityLabel.setText(VideoModeType.getLabel(listener.previousMode));
		listener.fragment.videoMode = listener.previousMode;
		listener.fragment.getApp().saveString("$video-mode$", listener.previousMode.getKey());
	}
}

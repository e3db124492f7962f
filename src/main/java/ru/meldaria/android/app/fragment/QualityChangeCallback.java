/*
 * Success callback for a quality change. It finds the quality label in the listener's root view
 * and posts VideoModeApplyRunnable with the listener's newMode, which sets the label text, the
 * fragment's videoMode and the stored key. With no root view it only logs.
 */
package ru.meldaria.android.app.fragment;

import android.widget.TextView;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class QualityChangeCallback
	implements ActionInvocationProcessor.ResultCallback {
	final VideoQualityClickListener listener;
	QualityChangeCallback(
			VideoQualityClickListener listener
		) {
		this.listener = listener;
	}
	@Override
	public final void onValue(final Object value) {
		if (listener.root == null) {
			Clog.wa(ParentsCameraFragment.TAG, "can-not-set-video-mode[", listener.newMode, ", root-view is null]");
			return;
		}
		TextView qualityView = BaseFragment.findView(
				listener.root, R.id.parents_block_camera_fragment_$video_quality$_button);
		qualityView.post(new VideoModeApplyRunnable(listener.fragment, qualityView, listener.newMode));
	}
}

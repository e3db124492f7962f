/*
 * Receives the streamer's first-frame notification, which ServiceConnectedCallback registers after
 * starting playback. It looks up the four button panels, the show/hide toggle and the
 * additional-views panel in the fragment's current root view. It then posts FirstFrameUiRunnable
 * to that view, so the visibility changes run through the view's message queue rather than inside
 * the streamer callback.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.upnp.MediaStreamRedirector;

final class FirstFrameListener
	implements MediaStreamRedirector.FirstFrameCallback {

	final ServiceConnectedCallback callback;

	FirstFrameListener(
			ServiceConnectedCallback callback
		) {
		this.callback = callback;
	}

	@Override
	public final void onFirstFrame() {
		View view = callback.fragment.getView();
		// getView returns null when the fragment has no view; the event is then only logged, and
		// the panels stay hidden as onCreateView left them.
		if (view == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-on-first-frame[root-view is null]");
		} else {

		final ViewGroup videoButtons = BaseFragment.findView(view, R.id.parents_block_camera_fragment_$video_buttons$_linear_layout);
    	final ViewGroup bottomButtons = BaseFragment.findView(view, R.id.parents_block_camera_fragment_$bottom_video_buttons$_linear_layout);
    	final ViewGroup rightButtons = BaseFragment.findView(view, R.id.parents_block_camera_fragment_$right_video_buttons$_linear_layout);
    	final ViewGroup shortCutButtons = BaseFragment.findView(view, R.id.parents_block_camera_fragment_$bottom_video_buttons_short_cut$_linear_layout);
    	final ImageButton showHideButtons = (ImageButton)view.findViewById(R.id.show_hide_video_buttons);
    	final View additionalViews = BaseFragment.findView(view, R.id.parents_block_camera_fragment_$additional_views_placeholder$_linear_layout);

    	view.post(new FirstFrameUiRunnable(this, videoButtons, bottomButtons, rightButtons, shortCutButtons, additionalViews, showHideButtons));
		}
	}
}

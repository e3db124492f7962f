/*
 * Restores the button layout the user last chose once video starts. The stored
 * "$video_buttons_visible$" flag (default true) chooses between hiding every panel and showing
 * them. When they are shown, the stored activity-mode flag (default true) then chooses between the
 * bottom panel with a background and the short-cut row. The toggle button's selected state is set
 * opposite to visibility, and VideoButtonsToggleListener reads that state on the next tap.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.image.ViewBackgrounds;

final class FirstFrameUiRunnable implements Runnable {
	final FirstFrameListener listener;
	final ViewGroup videoButtons;
	final ViewGroup bottomButtons;
	final ViewGroup rightButtons;
	final ViewGroup shortCutButtons;
	final View additionalViews;
	final ImageButton showHideButtons;
	FirstFrameUiRunnable(
			FirstFrameListener listener, ViewGroup videoButtons,
			ViewGroup bottomButtons, ViewGroup rightButtons,
			ViewGroup shortCutButtons, View additionalViews,
			ImageButton showHideButtons
		) {
		this.listener = listener;
		this.videoButtons = videoButtons;
		this.bottomButtons = bottomButtons;
		this.rightButtons = rightButtons;
		this.shortCutButtons = shortCutButtons;
		this.additionalViews = additionalViews;
		this.showHideButtons = showHideButtons;
	}
	@Override
	public final void run() {
		
		boolean isActivityModeEnabled = listener.callback.fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true);
		
		// The hidden branch also clears the additional-views background and selects the toggle, so
		// the next tap shows the buttons.
		if (!listener.callback.fragment.getApp().loadBoolean("$video_buttons_visible$", true)) {
			videoButtons.setVisibility(View.INVISIBLE);
			bottomButtons.setVisibility(View.INVISIBLE);
			rightButtons.setVisibility(View.INVISIBLE);
			shortCutButtons.setVisibility(View.INVISIBLE);
			ViewBackgrounds.setBackground(additionalViews, null);
			showHideButtons.setSelected(true);
		} else {
			videoButtons.setVisibility(View.VISIBLE);
			if (listener.callback.fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
				bottomButtons.setVisibility(View.VISIBLE);
			} else {
				bottomButtons.setVisibility(View.INVISIBLE);
			}
			if (listener.callback.fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
				ViewBackgrounds.setBackground(additionalViews, listener.callback.fragment.getApp().getResources().getDrawable(R.drawable.video_panel_background));
			} else {
				ViewBackgrounds.setBackground(additionalViews, null);
			}
			rightButtons.setVisibility(View.VISIBLE);
			// Short cuts and the bottom panel exclude each other. With activity mode on, the
			// bottom panel shows and the short cuts hide; with it off, the reverse.
			if (!isActivityModeEnabled) {
				shortCutButtons.setVisibility(View.VISIBLE);
			} else {
				shortCutButtons.setVisibility(View.INVISIBLE);
			}
			showHideButtons.setSelected(false);
		}
	}
}

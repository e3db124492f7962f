/*
 * Turns activity mode on from the activity button. It shows the additional-views panel, saves true
 * under the activity-mode key and posts ShowPlaceholderRunnable for the gauge placeholder. It then
 * shows the bottom panel with its background and hides the short-cut row, the reverse of
 * HideActivityModeClickListener.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.image.ViewBackgrounds;

final class ShowActivityModeClickListener
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final View additionalViews;
	final View rootView;
	final ViewGroup bottomVideoButtons;
	final ViewGroup shortCutVideoButtons;
	ShowActivityModeClickListener(
			ParentsCameraFragment fragment, View additionalViews, View rootView,
			ViewGroup videoButtonsBottomLayout, ViewGroup videoButtonsBottomShortCuts
		) {
		this.fragment = fragment;
		this.additionalViews = additionalViews;
		this.rootView = rootView;
		this.bottomVideoButtons = videoButtonsBottomLayout;
		this.shortCutVideoButtons = videoButtonsBottomShortCuts;
	}
	@Override
	public final void onClick(final View v) {
		// With no activity the tap is only logged and nothing changes.
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-[activity is null]");
		} else {
			additionalViews.setVisibility(View.VISIBLE);
			fragment.getApp().saveBoolean("$video-surface-show-activity-mode$", true);
			final View babyActivityPlaceholder = BaseFragment.findView(rootView, R.id.parents_block_camera_fragment_$baby_activity_gauge_placeholder$_frame_layout);
			babyActivityPlaceholder.post(new ShowPlaceholderRunnable(
					fragment, babyActivityPlaceholder));
			// If loadBoolean returns what saveBoolean just stored, both reads see true and take
			// the visible and background branches.
			if (fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
				bottomVideoButtons.setVisibility(View.VISIBLE);
			} else {
				bottomVideoButtons.setVisibility(View.INVISIBLE);
			}
			if (fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
				ViewBackgrounds.setBackground(additionalViews, fragment.getApp().getResources().getDrawable(R.drawable.video_panel_background));
			} else {
				ViewBackgrounds.setBackground(additionalViews, null);
			}
			shortCutVideoButtons.setVisibility(View.INVISIBLE);
		}
	}
}

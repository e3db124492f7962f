/*
 * Attached to the additional-views panel, so a tap there turns activity mode off. It hides that
 * panel and the bottom button row, shows the short-cut row, selects the activity button and saves
 * false under the activity-mode key. The show/hide runnables and ShowActivityModeClickListener
 * read that key later.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

final class HideActivityModeClickListener
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final ImageButton showActivityButton;
	final ViewGroup shortCutButtons;
	final View additionalViews;
	final ViewGroup bottomButtons;
	HideActivityModeClickListener(
			ParentsCameraFragment fragment, ImageButton showActivityButton,
			ViewGroup buttonsBottomShortCuts, View additionalViews,
			ViewGroup videoButtonsBottomLayout
		) {
		this.fragment = fragment;
		this.showActivityButton = showActivityButton;
		this.shortCutButtons = buttonsBottomShortCuts;
		this.additionalViews = additionalViews;
		this.bottomButtons = videoButtonsBottomLayout;
	}
	@Override
	public final void onClick(final View v) {
		showActivityButton.setSelected(true);
		shortCutButtons.setVisibility(View.VISIBLE);
		additionalViews.setVisibility(View.INVISIBLE);
		bottomButtons.setVisibility(View.INVISIBLE);
		fragment.getApp().saveBoolean("$video-surface-show-activity-mode$", false);
	}
}

/*
 * Shows the control panels again and deselects the toggle. The stored activity-mode flag (default
 * true) picks one of two layouts: the bottom panel plus the additional-views panel with its
 * background, or the short-cut row alone. The right and video panels show in both layouts. The
 * changed views and the fragment root are invalidated so they redraw.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.image.ViewBackgrounds;

final class VideoButtonsShowRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	
	final View button;
	final View videoButtons;
	final View bottomButtons;
	final View shortCutButtons;
	final View additionalViews;
	final View rightButtons;
	VideoButtonsShowRunnable(
			ParentsCameraFragment fragment,
			final View button,
			final View videoButtons,
			final View bottomButtons,
			final View shortCutButtons,
			final View additionalViews,
			final View rightButtons
		) {
		this.fragment = fragment;
		this.button = button;
		this.videoButtons = videoButtons;
		this.bottomButtons = bottomButtons;
		this.shortCutButtons = shortCutButtons;
		this.additionalViews = additionalViews;
		this.rightButtons = rightButtons;
	}
	@Override
	public final void run() {
		button.setSelected(false);
		videoButtons.setVisibility(View.VISIBLE);
		if (fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
			bottomButtons.setVisibility(View.VISIBLE);
			shortCutButtons.setVisibility(View.INVISIBLE);
			additionalViews.setVisibility(View.VISIBLE);
			ViewBackgrounds.setBackground(additionalViews, fragment.getApp().getResources().getDrawable(R.drawable.video_panel_background));
		} else {
			bottomButtons.setVisibility(View.INVISIBLE);
			shortCutButtons.setVisibility(View.VISIBLE);
			additionalViews.setVisibility(View.INVISIBLE);
		}
		rightButtons.setVisibility(View.VISIBLE);
		videoButtons.invalidate();
		bottomButtons.invalidate();
		shortCutButtons.invalidate();
		View fragmentRootView = fragment.getView();
		// The root is null when the fragment no longer has a view by the time this posted runnable
		// runs; the root redraw is then skipped.
		if (fragmentRootView != null) {
			fragmentRootView.invalidate();
		}
	}
}

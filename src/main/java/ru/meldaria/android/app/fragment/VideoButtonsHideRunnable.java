/*
 * Hides the control panels when the toggle is switched off. It selects the toggle button and makes
 * the video, bottom, right, quality and short-cut panels invisible. The additional-views panel
 * stays visible without a background while activity mode is on, or becomes invisible when it is
 * off. VideoButtonsToggleListener reads the selected toggle to post the show runnable on the next
 * tap.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

import ru.meldaria.android.app.image.ViewBackgrounds;

final class VideoButtonsHideRunnable implements Runnable {
	final ParentsCameraFragment fragment;

	final View button;
	final View videoButtons;
	final View bottomButtons;
	final View rightButtons;
	final View qualityButtons;
	final View shortCutButtons;
	final View additionalViews;
	VideoButtonsHideRunnable(
			ParentsCameraFragment fragment,
			final View button,
			final View videoButtons,
			final View bottomButtons,
			final View rightButtons,
			final View qualityButtons,
			final View shortCutButtons,
			View additionalViews
		) {
		this.fragment = fragment;

		this.button = button;
		this.videoButtons = videoButtons;
		this.bottomButtons = bottomButtons;
		this.rightButtons = rightButtons;
		this.qualityButtons = qualityButtons;
		this.shortCutButtons = shortCutButtons;
		this.additionalViews = additionalViews;
	}
	@Override
	public final void run() {
		button.setSelected(true);
		videoButtons.setVisibility(View.INVISIBLE);
		bottomButtons.setVisibility(View.INVISIBLE);
		rightButtons.setVisibility(View.INVISIBLE);
		bottomButtons.setVisibility(View.INVISIBLE);
		qualityButtons.setVisibility(View.INVISIBLE);
		shortCutButtons.setVisibility(View.INVISIBLE);
		bottomButtons.setVisibility(View.INVISIBLE);
		// The stored flag defaults to true, so with no saved value the panel stays on screen.
		if (fragment.getApp().loadBoolean("$video-surface-show-activity-mode$", true)) {
			additionalViews.setVisibility(View.VISIBLE);
			ViewBackgrounds.setBackground(additionalViews, null);
		} else {
			additionalViews.setVisibility(View.INVISIBLE);
		}
	}
}

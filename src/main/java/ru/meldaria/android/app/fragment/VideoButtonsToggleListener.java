/*
 * Toggles the control panels. A selected button means the panels are hidden, so the tap posts
 * VideoButtonsShowRunnable; otherwise it posts VideoButtonsHideRunnable. The posted runnable flips
 * the button's state. The new visibility is saved right away under "$video_buttons_visible$",
 * which FirstFrameUiRunnable reads when video starts.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

final class VideoButtonsToggleListener implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final ImageButton button;
	final ViewGroup videoButtons;
	final ViewGroup bottomButtons;
	final ViewGroup shortCutButtons; 
	final ViewGroup rightButtons;
	final View additionalViews;
	final View qualityButtons;
	VideoButtonsToggleListener(
			ParentsCameraFragment fragment, ImageButton button, ViewGroup videoButtons, ViewGroup bottomButtons,
			ViewGroup shortCutButtons, ViewGroup rightButtons, View additionalViews, View qualityButtons
		) {
		this.fragment = fragment;
		this.button = button;
		this.videoButtons = videoButtons;
		this.bottomButtons = bottomButtons;
		this.shortCutButtons = shortCutButtons;
		this.rightButtons = rightButtons;
		this.additionalViews = additionalViews;
		this.qualityButtons = qualityButtons;
	}
	@Override
	public final void onClick(View v) {
		final boolean visible;
		if (button.isSelected()) {
			visible = true;
			button.post(new VideoButtonsShowRunnable(fragment, button,
					videoButtons, bottomButtons, shortCutButtons, additionalViews, rightButtons));
		} else {
			visible = false;
			button.post(new VideoButtonsHideRunnable(
					fragment, button, videoButtons, bottomButtons, rightButtons, qualityButtons, shortCutButtons, additionalViews));
		}
		// The flag is saved now, before the posted runnable has changed any view.
		fragment.getApp().saveBoolean("$video_buttons_visible$", visible);
	}
}

/*
 * Opens or closes the quality menu from its label: INVISIBLE or GONE becomes VISIBLE, and VISIBLE
 * becomes INVISIBLE, so after the first toggle the menu keeps its layout space.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

final class VisibilityToggleListener implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final View qualityButtons;
	VisibilityToggleListener(
			ParentsCameraFragment fragment,
			View qualityButtons
		) {
		this.fragment = fragment;
		this.qualityButtons = qualityButtons;
	}
	@Override
	public final void onClick(final View v) {
		int visibility = qualityButtons.getVisibility();
		switch (visibility) {
		case View.INVISIBLE:
		case View.GONE:
			qualityButtons.setVisibility(View.VISIBLE);
			break;
		case View.VISIBLE:
			qualityButtons.setVisibility(View.INVISIBLE);
			break;
		}
	}
}

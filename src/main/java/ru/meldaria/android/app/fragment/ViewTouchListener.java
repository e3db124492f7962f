/*
 * Pauses the siren on any touch of the button area and returns false, so the event is not consumed
 * here.
 */
package ru.meldaria.android.app.fragment;

import android.view.MotionEvent;
import android.view.View;

final class ViewTouchListener implements View.OnTouchListener {
	ViewTouchListener(ParentsCameraFragment fragment) {
		this.fragment = fragment;
	}
	final ParentsCameraFragment fragment;
	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		ParentsCameraFragment.pauseSiren();
		return false;
	}
}

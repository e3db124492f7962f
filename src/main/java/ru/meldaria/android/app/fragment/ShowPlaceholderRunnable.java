/*
 * Makes the activity gauge placeholder visible; ActivityModeRunnable and
 * ShowActivityModeClickListener post it to the placeholder itself.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

final class ShowPlaceholderRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final View placeholder;
	ShowPlaceholderRunnable(
			ParentsCameraFragment fragment,
			View placeholder
		) {
		this.fragment = fragment;
		this.placeholder = placeholder;
	}
	@Override
	public final void run() {
		placeholder.setVisibility(View.VISIBLE);
	}
}

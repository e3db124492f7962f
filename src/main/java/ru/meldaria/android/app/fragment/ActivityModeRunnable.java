/*
 * Posted by the camera screen one second after its view is built, and only when the stored
 * activity mode is on. It sets the activity-mode button's selected state from the given flag, then
 * queues ShowPlaceholderRunnable to make the activity gauge placeholder visible.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ImageButton;

import mobi.melmevia.bm.R;

final class ActivityModeRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final ImageButton showActivity;
	final boolean isActivityModeEnabled;
	final View rootView;
	ActivityModeRunnable(
			ParentsCameraFragment fragment,
			ImageButton showActivity,
			boolean isActivityModeEnabled,
			View rootView
		) {
		this.fragment = fragment;
		this.showActivity = showActivity;
		this.isActivityModeEnabled = isActivityModeEnabled;
		this.rootView = rootView;
	}
	@Override
	public final void run() {
		showActivity.setSelected(isActivityModeEnabled);
		final View babyActivityPlaceholder = BaseFragment.findView(rootView, R.id.parents_block_camera_fragment_$baby_activity_gauge_placeholder$_frame_layout);
		babyActivityPlaceholder.post(new ShowPlaceholderRunnable(
				fragment, babyActivityPlaceholder));
	}
}

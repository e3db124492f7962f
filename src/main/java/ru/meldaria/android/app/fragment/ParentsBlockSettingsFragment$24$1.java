/*
 * On a successful debug-mode request, clears the ignore flag and saves the toggle's checked state
 * under "$video-data-processor-debug-mode$". The state is read at callback time, not taken from
 * the value that was sent.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.ResultCallback;

final class ParentsBlockSettingsFragment$24$1 implements ResultCallback {
	final ParentsBlockSettingsFragment$24 parent;
	ParentsBlockSettingsFragment$24$1(ParentsBlockSettingsFragment$24 parent) {
		this.parent = parent;
	}
	@Override
	public final void onValue(Object value) {
		parent.ignoreNextChange = false;
		if(parent.toggleButton.isChecked()) {
			parent.fragment.getApp().saveBoolean("$video-data-processor-debug-mode$", true);
		} else {
			parent.fragment.getApp().saveBoolean("$video-data-processor-debug-mode$", false);
		}
	}
}

/*
 * Success callback for a camera switch. It stores the other camera index under
 * "$camera-for-motion-detection$", which ServiceConnectedCallback and the next switch read.
 * Example: cameraId 0 saves 1 and cameraId 1 saves 0; any other value is only logged and nothing
 * is saved.
 */
package ru.meldaria.android.app.fragment;

import org.mivetra.Clog;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class MotionCameraSwitchCallback
	implements ActionInvocationProcessor.ResultCallback {
	final SwitchCameraClickListener clickListener;
	final int cameraId;
	MotionCameraSwitchCallback(
			SwitchCameraClickListener clickListener,
			int cameraId
		) {
		this.clickListener = clickListener;
		this.cameraId = cameraId;
	}
	@Override
	public final void onValue(final Object value) {
		switch (cameraId) {
		case 0:
			clickListener.fragment.getApp().saveInt("$camera-for-motion-detection$", 1);
			break;
		case 1:
			clickListener.fragment.getApp().saveInt("$camera-for-motion-detection$", 0);
			break;
		default:
			Clog.w(ParentsCameraFragment.TAG, "Wrong camera identity, can-not-store-settings-after-switch-camera");
			break;
		}
	}
}

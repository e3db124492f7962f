/*
 * One-shot frame hook: on the next frame it posts SwitchCameraBitmapRunnable to the surface and
 * clears itself from the redirector, so only that frame shows the placeholder.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.MediaStreamRedirector;

final class SwitchCameraFrameCallback
	implements MediaStreamRedirector.FrameCallback {
	final SwitchCameraClickListener clickListener;
	final MediaStreamRedirector redirector;
	SwitchCameraFrameCallback(
			SwitchCameraClickListener clickListener,
			MediaStreamRedirector redirector
		) {
		this.clickListener = clickListener;
		this.redirector = redirector;
	}
	@Override
	public final void onFrame() {
		clickListener.videoView.post(new SwitchCameraBitmapRunnable(this));
		redirector.setFrameCallback(null);
	}
}

/*
 * Shows a placeholder frame while a camera switch is under way. It takes the drawable cache's
 * no-video bitmap labelled with the switching_cameras string and sets it on the surface; an
 * interrupted setFrame is logged at info level.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Bitmap;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

final class SwitchCameraBitmapRunnable implements Runnable {
	SwitchCameraBitmapRunnable(
			SwitchCameraFrameCallback callback
		) {
		this.callback = callback;
	}
	final SwitchCameraFrameCallback callback;
	@Override
	public final void run() {
		Bitmap bitmap = callback.clickListener.fragment.getApp().getDrawableCache().getNoVideoBitmap(
				callback.clickListener.fragment.getApp(), R.string.switching_cameras);
		try {
			callback.clickListener.videoView.setFrame(bitmap);
		} catch (InterruptedException e) {
			Clog.i(ParentsCameraFragment.TAG, e);
		}
	}
}

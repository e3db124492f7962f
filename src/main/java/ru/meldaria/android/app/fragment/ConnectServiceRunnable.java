/*
 * Delays the service connection: the fragment posts this with a 100 ms delay, and running it calls
 * connectService with the saved root view.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

final class ConnectServiceRunnable implements Runnable {
	final ParentsCameraFragment fragment;
	final View root;
	ConnectServiceRunnable(
			ParentsCameraFragment fragment,
			View root
		) {
		this.fragment = fragment;
		this.root = root;
	}
	@Override
	public final void run() {
		fragment.connectService(root);
	}
}

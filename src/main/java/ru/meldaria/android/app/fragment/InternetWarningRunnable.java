/*
 * Posted three seconds after the camera view is built; it shows a dialog made of four string
 * resources joined with HTML line breaks. It asks the service for its internet state and returns
 * early unless the service reports a connection, so the dialog appears only in the connected case.
 */
package ru.meldaria.android.app.fragment;

import android.text.Html;
import android.text.Spanned;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;

final class InternetWarningRunnable implements Runnable {
	InternetWarningRunnable(
			ParentsCameraFragment fragment
		) {
		this.fragment = fragment;
	}

	final ParentsCameraFragment fragment;

	@Override
	public final void run() {
		ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
		if (service == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-show-warning-about-internet-connection[parents-block-service is null]");
		} else {
			if (!service.isInternetConnected()) {
				return;
			}
			Spanned message = Html.fromHtml(
					fragment.getActivity().getString(R.string.show_internet_connection_notify) + "<br/>" +
							fragment.getActivity().getString(R.string.photo_stream_available) + "<br/>" +
							fragment.getActivity().getString(R.string.video_stream_unavailable) + "<br/>" +
							fragment.getActivity().getString(R.string.audio_stream_unavailable)
			);

			fragment.getApp().showMessageDialog(message, null, null);
		}
	}
}

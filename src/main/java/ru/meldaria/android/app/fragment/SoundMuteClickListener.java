/*
 * Toggles audio from the mute button, where a selected button means muted. Tapping a selected
 * button unmutes the renderer and restarts microphone listening; tapping an unselected one mutes
 * it and stops the mic service. Afterwards the button is set from the app's mute flag rather than
 * flipped directly.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ImageButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaRenderer;

final class SoundMuteClickListener
	implements View.OnClickListener {
	final ParentsCameraFragment fragment;
	final ImageButton soundMute;
	SoundMuteClickListener(
			ParentsCameraFragment fragment,
			ImageButton soundMute
		) {
		this.fragment = fragment;
		this.soundMute = soundMute;
	}
	@Override
	public final void onClick(final View v) {
		// Whenever the activity, service or renderer is missing, the button is forced to the
		// selected, muted look.
		if (fragment.getActivity() == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-click-sound-mute[activity is null]");
			soundMute.setSelected(true);
		} else {
			ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if (service == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-click-sound-mute[parents-block-service is null]");
				soundMute.setSelected(true);
			} else {
				MediaRenderer renderer = service.getMediaRenderer();
				if (renderer == null) {
					Clog.w(ParentsCameraFragment.TAG, "can-not-click-sound-mute[mic-stream-redirector is null]");
					soundMute.setSelected(true);
				} else {
					boolean selected = soundMute.isSelected();
					if (selected) {
						renderer.unmute();
						// The service and renderer are looked up again before the restart, and
						// each is skipped if null.
						ParentsBlockService service2 = fragment.getApp().getService(ParentsBlockService.class);
						if (service2 != null) {
							MediaRenderer renderer2 = service2.getMediaRenderer();
							if (renderer2 != null) {
								renderer2.start();
								service2.listenMic(0, renderer2.getStreamUrl());
							}
						}
					} else {
						renderer.mute();
						fragment.stopMicService();
					}
					// Reading isMicMuted keeps the button in line with the app's flag, whatever
					// the renderer calls above did.
					soundMute.setSelected(fragment.getApp().isMicMuted());
				}
			}
		}
	}
}

package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaRenderer;

/**
 * Syncs the mute button with the app's mute flag. With no service or media renderer, the button
 * shows muted.
 */
final class SoundMuteStateRunnable implements Runnable{
	final ParentsCameraFragment fragment;
	final ImageButton soundMute;
	SoundMuteStateRunnable(
			ParentsCameraFragment fragment,
			ImageButton soundMute
		) {
		this.fragment = fragment;
		this.soundMute = soundMute;
	}
	@Override
	public final void run() {
		ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
		if (service == null) {
			Clog.w(ParentsCameraFragment.TAG, "can-not-sound-mute[parents-block-service is null]");
			soundMute.setSelected(true);
		} else {
			MediaRenderer renderer = service.getMediaRenderer();
			if (renderer == null) {
				Clog.w(ParentsCameraFragment.TAG, "can-not-sound-mute[mic-stream-redirector is null]");
				soundMute.setSelected(true);
			} else {
				soundMute.setSelected(fragment.getApp().isMicMuted());
				// A running microphone listener is stopped here when the sound is muted, so audio
				// stays off after the screen opens until the user unmutes.
				if (fragment.getApp().isMicMuted() && renderer.isListening()) {
					fragment.stopMicService();
				}
			}
		}
	}
}

/*
 * Runs when ParentsBlockService becomes available and starts both streams. The video streamer is
 * pointed at the surface and started. The service is then told to play the stored camera (default
 * 0) to the streamer's URL. Finally the media renderer starts, and listenMic is called with 0 and
 * the renderer's stream URL.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;

import mobi.melmevia.bm.R;

import org.dalvaren.android.LocalService;

import ru.meldaria.android.app.motion.VideoSurfaceView;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.callback.Callbacks;

final class ServiceConnectedCallback
	implements Callbacks.ServiceListener {
	final ParentsCameraFragment fragment;
	final View root;
	ServiceConnectedCallback(
			ParentsCameraFragment fragment, View root
		) {
		this.fragment = fragment;
		this.root = root;
	}
	@Override
	public final void onService(final LocalService service) {
		ParentsBlockService pbs = (ParentsBlockService)service;
		final VideoSurfaceView videoView = BaseFragment.findView(
				root, R.id.video_view);
		final MediaStreamRedirector videoStreamer = pbs.getVideoStreamer();
		videoStreamer.setRenderTarget(videoView);
		videoStreamer.start();
		pbs.playCamera(
				fragment.getApp().loadInt("$camera-for-motion-detection$", 0),
				videoStreamer.getUrl()
			);
		
		MediaRenderer renderer = pbs.getMediaRenderer();
		renderer.start();
		pbs.listenMic(0, renderer.getStreamUrl());

		videoView.setVisibility(View.VISIBLE);

		// The first-frame callback is registered last; FirstFrameListener then reveals the
		// buttons.
		videoStreamer.setFirstFrameCallback(new FirstFrameListener(this));
	}
}

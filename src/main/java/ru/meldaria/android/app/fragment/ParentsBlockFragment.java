package ru.meldaria.android.app.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.util.FormatUtils;

/**
 * Home screen of the parents block: the speaker button listens to the baby microphone, the
 * asleep / awake / fed buttons log the baby's sleep and feeding on both phones, and the small
 * media player shows while a lullaby plays.
 */
public class ParentsBlockFragment extends ParentsBlockAlertFragment {

	private static final String TAG = FormatUtils.logTag(ParentsBlockFragment.class);

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.parents_block_fragment, container, false);
		if (rootView == null) {
			return rootView;
		}

		ImageButton speaker = findView(rootView, R.id.parents_block_fragment_$speaker$_button);
		speaker.post(new SpeakerIconRunnable(this, speaker));
		speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isListening()) {
					stopListening(0);
				} else {
					startListening(0);
				}
			}
		});

		View.OnClickListener babyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentsBlockService service = getApp().getService(ParentsBlockService.class);
				if (service == null) {
					Clog.w(TAG, "can-not-log-baby-event[parents-block-service is null]");
				} else if (v.getId() == R.id.parents_block_fragment_$sleep$_button) {
					service.startBabySleep();
				} else if (v.getId() == R.id.parents_block_fragment_$awake$_button) {
					service.endBabySleep();
				} else {
					service.logBabyEat();
				}
			}
		};
		rootView.findViewById(R.id.parents_block_fragment_$sleep$_button).setOnClickListener(babyListener);
		rootView.findViewById(R.id.parents_block_fragment_$awake$_button).setOnClickListener(babyListener);
		rootView.findViewById(R.id.parents_block_fragment_$eat$_button).setOnClickListener(babyListener);

		listenToService(this);

		try {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.media_player_fragment_placeholder, new MediaPlayerFragment(),
					"$media-player-fragment-tag$");
			transaction.commit();
		} catch (Throwable e) {
			Clog.e(TAG, e);
		}
		return rootView;
	}

	@Override
	public final void onEnabled() {
	}

	@Override
	public final void onDisabled() {
	}

	@Override
	public final void onPingStatusChanged(final StateInfo state) {
		updateFooter(state);
	}
}

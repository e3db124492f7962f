/*
 * Click listener for the radio that selects Wi-Fi only syncing. In baby block mode the choice is
 * never applied, and the radios are always redrawn from the stored type. In other modes the
 * parents block service receives the ordinal of SyncMode.WIFI_ONLY, with a result callback that
 * saves the type and resets the connection and an invocation callback that reverts. A missing
 * service logs a warning and reverts.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import org.mivetra.Clog;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SyncMode;

final class ParentsBlockSettingsFragment$4 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final View anchor;
	final RadioButton radio;
	final RadioButton otherRadio;
	final Animation animation;
	ParentsBlockSettingsFragment$4(ParentsBlockSettingsFragment fragment, View anchor, RadioButton radio, RadioButton otherRadio, Animation animation) {
		this.fragment = fragment;
		this.anchor = anchor;
		this.radio = radio;
		this.otherRadio = otherRadio;
		this.animation = animation;
	}
	@Override
	public final void onClick(View v) {
		if(fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {
			BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[baby-block-service is null]");
				revertConnectionChoice();
			} else {
				revertConnectionChoice();
			}
		} else {
			final ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
			if(service == null) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[parents-block-service is null]");
				revertConnectionChoice();
			} else {
				// If the type is already Wi-Fi only, it logs at verbose level and returns without
				// sending a request or redrawing.
				if(fragment.getApp().getConnectionType() == SyncMode.WIFI_ONLY) {
					Clog.v(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[same values]");
					return;
				}
				service.setConnectionType(SyncMode.WIFI_ONLY.ordinal(), new ParentsBlockSettingsFragment$4$1(this, service), new ParentsBlockSettingsFragment$4$2(this));
			}
		}
	}
	/**
	 * Posting to the anchor runs the redraw on the UI thread after the click finishes.
	 */
	final void revertConnectionChoice() {
		anchor.post(new ParentsBlockSettingsFragment$4$3(this));
	}
}

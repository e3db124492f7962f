package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.content.Context;
import android.view.View;

import mobi.melmevia.android.connection.ControlCode;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;

public class WifiDirectAction extends ClickListener {

	private static final String TAG = logTag(WifiDirectAction.class);
	
	@Override
	public final void onClick(View view) {
		Clog.d(TAG, "use-wifi-direct-action");
		Context context = view.getContext();
		if(context == null) {
			Clog.d(TAG, "can-not-on-click[context of view is null]");
			return;
		}
		MeldariaApplication application = 
			(MeldariaApplication) context.getApplicationContext();
		// The flag is set before the service lookup, so it stays set even when no service is found
		// or the app face is neither block.
		application.setUseWifiDirect(true);
		switch (application.getAppFace()) {
		case PARENTS_BLOCK:
			ParentsBlockService parentsBlockService = application.getService
				(ParentsBlockService.class);
			if(parentsBlockService==null) {
				Clog.d(TAG, "can-not-on-click[parents-block-service is null]");
				break;
			}
			application.startWifiDirect(parentsBlockService);
			parentsBlockService.dispatchControl(ControlCode.WIFI_DIRECT);
			break;
		case BABY_BLOCK:
			BabyBlockService babyBlockService = application.getService
				(BabyBlockService.class);
			if(babyBlockService == null) {
				Clog.d(TAG, "can-not-on-click[baby-block-service is null]");
				break;
			}
			application.startWifiDirect(babyBlockService);
			babyBlockService.handleStateRequest(ControlCode.WIFI_DIRECT);
		default:
			break;
		}
		
	}

}

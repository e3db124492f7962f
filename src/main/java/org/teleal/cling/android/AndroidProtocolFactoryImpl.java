package org.teleal.cling.android;

import org.mivetra.util.TextUtil;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.message.header.UpnpHeader;
import org.teleal.cling.protocol.ProtocolFactoryImpl;
import org.teleal.cling.protocol.async.SendingSearch;

/**
 * Every search this factory creates is an AndroidSendingSearch, which can also query the Wi-Fi
 * gateway directly.
 */
public class AndroidProtocolFactoryImpl extends ProtocolFactoryImpl {

	private static final String TAG = TextUtil.makeTag(AndroidProtocolFactoryImpl.class);

	public AndroidProtocolFactoryImpl(UpnpService upnpService) {
		super(upnpService);
	}

	@Override
	public SendingSearch createSendingSearch(UpnpHeader searchTarget, int mxSeconds) {
		return new AndroidSendingSearch(getUpnpService(), searchTarget, mxSeconds);
	}
}

/*
 * Extends the jUPnP protocol factory so that each search it creates is an AndroidSendingSearch,
 * built from the service, target and MX seconds given; other protocols come unchanged from
 * ProtocolFactoryImpl.
 */
package org.teleal.cling.android;

import org.mivetra.util.TextUtil;
import org.jupnp.UpnpService;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.async.SendingSearch;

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

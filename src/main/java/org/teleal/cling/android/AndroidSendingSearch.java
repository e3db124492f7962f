/*
 * Sends UPnP search requests that, when the Wi-Fi DHCP gateway is known, mix multicast searches
 * with direct searches to that gateway. Each constructor reads DhcpInfo once from the WifiManager
 * reached through an AndroidUpnpServiceConfiguration. execute turns the gateway int into a dotted
 * address, and with no address it leaves the work to SendingSearch. searchCount is reset per run
 * and rises after each send, and getBulkIntervalMilliseconds reads it, so the pause between sends
 * lengthens.
 */
package org.teleal.cling.android;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.mivetra.Clog;
import org.mivetra.util.TextUtil;
import org.jupnp.UpnpService;
import org.jupnp.model.message.discovery.OutgoingSearchRequest;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.protocol.async.SendingSearch;
import org.jupnp.transport.RouterException;

public class AndroidSendingSearch extends SendingSearch {

	private static final String TAG = TextUtil.makeTag(AndroidSendingSearch.class);

	private DhcpInfo dhcpInfo;

	private int searchCount;

	public AndroidSendingSearch(UpnpService upnpService) {
		super(upnpService);
		initDhcpInfo(upnpService);
	}

	public AndroidSendingSearch(UpnpService upnpService, UpnpHeader searchTarget) {
		super(upnpService, searchTarget);
		initDhcpInfo(upnpService);
	}

	public AndroidSendingSearch(UpnpService upnpService, UpnpHeader searchTarget,
			int mxSeconds) {
		super(upnpService, searchTarget, mxSeconds);
		initDhcpInfo(upnpService);
	}

	/**
	 * Sets dhcpInfo only when the configuration's class is exactly
	 * AndroidUpnpServiceConfiguration. A subclass, another configuration or a null service leaves
	 * it null, so execute runs the plain multicast search.
	 */
	private void initDhcpInfo(UpnpService upnpService) {
		if (upnpService == null)
			return;
		else if (upnpService.getConfiguration().getClass()
				.equals(AndroidUpnpServiceConfiguration.class)) {
			WifiManager wifiManager = (WifiManager) ((AndroidUpnpServiceConfiguration) upnpService
					.getConfiguration()).context
					.getSystemService(Context.WIFI_SERVICE);
			this.dhcpInfo = wifiManager.getDhcpInfo();
		}
	}

	protected void execute() throws RouterException {
		String ip = this.getGatewayIp();

		if (ip == null) {
			super.execute();
		} else {
			Clog.d(TAG, "Executing search for target: " + getSearchTarget().getString()
					+ " with MX seconds: " + getMxSeconds());

			OutgoingDirectSearchRequest directRequest = new OutgoingDirectSearchRequest(
					ip, this.getSearchTarget(), getMxSeconds());
			OutgoingSearchRequest broadcastRequest = new OutgoingSearchRequest(
					this.getSearchTarget(), getMxSeconds());

			// Reset before the loop so each run starts at the 128 ms pause.
			searchCount = 0;

			for (int i = 0; i < getBulkRepeat(); i++) {
				try {
					// Alternate between multicast search and a direct search to the gateway
					if (i == 1 || i == 3) {
						getUpnpService().getRouter().send(directRequest);
					} else {
						getUpnpService().getRouter().send(broadcastRequest);
					}
					Clog.v(TAG, "Sleeping " + getBulkIntervalMilliseconds()
							+ " milliseconds");
					Thread.yield();

					// The wait grows from 128 to 256 to 512 ms.
					Thread.sleep(getBulkIntervalMilliseconds());
					// Incremented only after a full sleep; an interrupt breaks out before this
					// line.
					searchCount++;
				} catch (InterruptedException ex) {
					Clog.w(TAG, "Search sending thread was interrupted: " + ex);
					// An interrupt means stop sending, e.g. on shutdown of the thread pool
					break;
				}
			}
		}
	}

	private String getGatewayIp() {
		if (this.dhcpInfo == null) {
			return null;
		} else {
			// The lowest byte becomes the first octet, so a gateway of 0x0101A8C0 reads as
			// 192.168.1.1. The & 0xff drops the sign bits that >> carries down.
			String ip = ((dhcpInfo.gateway & 0xff) + "."
					+ ((dhcpInfo.gateway >> 8) & 0xff) + "."
					+ ((dhcpInfo.gateway >> 16) & 0xff) + "." + ((dhcpInfo.gateway >> 24) & 0xff));
			Clog.d(TAG, String.format("get-gateway-ip[ip=%s]", ip));
			return ip;
		}
	}

	@Override
	public int getBulkRepeat() {
		return 3;
	}

	@Override
	public int getBulkIntervalMilliseconds() {
		// 0 gives 128, 1 gives 256, and 2 or more gives 512.
		return searchCount == 0 ? 128 : (searchCount == 1 ? 256 : 512);
	}
}

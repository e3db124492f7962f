package org.teleal.cling.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.mivetra.Clog;
import org.mivetra.util.TextUtil;

/**
 * Binds the stack to the Wi-Fi address only. Without a Wi-Fi connection it binds to loopback.
 */
public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

	private static final String TAG = TextUtil.makeTag(AndroidNetworkAddressFactory.class);

	/**
	 * Port of the stream server: the last bound one (StreamServerImpl writes it back), 0 for any.
	 */
	public static int streamServerPort;

	public AndroidNetworkAddressFactory(Context context) throws InitializationException {
		super(streamServerPort, 0);
		if (streamServerPort == 0) {
			streamServerPort = PreferenceManager.getDefaultSharedPreferences(context).getInt(
					"$limbic-stream-server-port", 0);
		}
		try {
			InetAddress address = getWifiAddress(context);
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			if (networkInterface == null) {
				throw new InitializationException("No interface holds " + address);
			}
			networkInterfaces.add(networkInterface);
			bindAddresses.add(address);
			Clog.da(TAG, "bind-address[", address, ", ", networkInterface.getName(), "]");
		} catch (InitializationException e) {
			throw e;
		} catch (Exception e) {
			throw new InitializationException("Could not discover the Wi-Fi address: " + e, e);
		}
	}

	private static InetAddress getWifiAddress(Context context) throws UnknownHostException {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		int ip = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0
				: wifiManager.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return InetAddress.getLoopbackAddress();
		}
		return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16),
				(byte) (ip >> 24) });
	}

	/**
	 * The constructor fills the interface and address lists from the Wi-Fi address.
	 */
	@Override
	protected void discoverNetworkInterfaces() {
	}

	@Override
	protected void discoverBindAddresses() {
	}

	@Override
	protected boolean requiresNetworkInterface() {
		return false;
	}

	@Override
	public int getStreamListenPort() {
		return streamServerPort;
	}
}

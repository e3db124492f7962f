package org.teleal.cling.android;

import android.content.Context;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.teleal.cling.transport.impl.netty.StreamClientConfigurationImpl;
import org.teleal.cling.transport.impl.netty.StreamClientImpl;
import org.teleal.cling.transport.impl.netty.StreamServerConfigurationImpl;
import org.teleal.cling.transport.impl.netty.StreamServerImpl;

/**
 * The stack on the netty transport, bound to the Wi-Fi address. AndroidSendingSearch reads the
 * gateway through {@link #context} only when the configuration is of exactly this class.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

	public final Context context;

	public AndroidUpnpServiceConfiguration(Context context) {
		// The public constructors refuse to run on Android
		super(AndroidNetworkAddressFactory.streamServerPort, 0, false);
		this.context = context;
	}

	@Override
	public NetworkAddressFactory createNetworkAddressFactory() {
		return new AndroidNetworkAddressFactory(context);
	}

	@Override
	public StreamClient createStreamClient() {
		return new StreamClientImpl(new StreamClientConfigurationImpl(),
				(AndroidUpnpApplication) context.getApplicationContext());
	}

	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return new StreamServerImpl(context, new StreamServerConfigurationImpl(
				networkAddressFactory.getStreamListenPort()));
	}
}

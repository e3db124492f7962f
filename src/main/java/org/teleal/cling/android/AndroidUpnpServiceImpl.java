package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.dalvaren.android.LocalService;
import org.dalvaren.android.LocalServiceDirectRef;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;
import org.mivetra.Clog;
import org.mivetra.util.TextUtil;

/**
 * Holds the UPnP stack. The stack comes up in onCreate, before the service is handed to the
 * application, so its registry and control point are usable at once; stop() takes it off the
 * network and start() puts it back.
 */
public class AndroidUpnpServiceImpl extends Service implements AndroidUpnpService, LocalService {

	private static final String TAG = TextUtil.makeTag(AndroidUpnpServiceImpl.class);

	protected UpnpService upnpService;

	private volatile boolean started;

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(this)) {
			@Override
			protected ProtocolFactory createProtocolFactory() {
				return new AndroidProtocolFactoryImpl(this);
			}
		};
		upnpService.startup();
		started = true;
		((LocalServiceDirectRef) getApplicationContext()).setService(AndroidUpnpServiceImpl.class, this);
	}

	@Override
	public void onDestroy() {
		((LocalServiceDirectRef) getApplicationContext()).setService(AndroidUpnpServiceImpl.class, null);
		started = false;
		upnpService.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public synchronized boolean start() {
		try {
			upnpService.getRouter().enable();
			started = true;
		} catch (RouterException e) {
			Clog.wtf(TAG, e);
		}
		return started;
	}

	@Override
	public synchronized boolean stop() {
		try {
			upnpService.getRouter().disable();
			started = false;
		} catch (RouterException e) {
			Clog.wtf(TAG, e);
		}
		return !started;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public UpnpService get() {
		return upnpService;
	}

	@Override
	public Registry getRegistry() {
		return upnpService.getRegistry();
	}

	@Override
	public ControlPoint getControlPoint() {
		return upnpService.getControlPoint();
	}
}

/*
 * Runs the baby-side service of a monitor: it publishes a local UPnP device whose actions call
 * back into this class, looks up the parents device in the UPnP registry, and sends event records
 * and pings to it over UPnP, over an internet message channel, or both. onCreate builds the
 * processors, UPnP manager and channel, or reuses those of an instance already registered with the
 * application. start then takes the wake and wifi locks, starts the processors, waits for the UPnP
 * service to register the device and begin the parents search, and schedules a repeating ping;
 * stop and teardown release all of it. Remote actions are queued on one scheduled executor held in
 * executorRef. The flags usingWifi, internetReachable and internetConnected are changed by UPnP
 * replies, the channel listener and the connectivity receiver, and updateConnectionState reports
 * them to a StateListener, the header fragment and a widget.
 */
package ru.meldaria.android.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.video.VideoModeType;
import mobi.melmevia.android.wifi.ConnectionCallback;
import mobi.melmevia.android.connection.ControlCode;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.audio.MicDataProcessor;
import ru.meldaria.android.app.channel.FrameSink;
import ru.meldaria.android.app.channel.FrameSinkListener;
import ru.meldaria.android.app.fragment.MainHeaderFragment;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.motion.ScaleListener;
import ru.meldaria.android.app.motion.VideoDataProcessor;
import ru.meldaria.android.app.servo.ServoProcessor;
import ru.meldaria.android.app.service.message.AddLogRecord;
import ru.meldaria.android.app.service.message.BabyEat;
import ru.meldaria.android.app.service.message.EndBabySleep;
import ru.meldaria.android.app.service.message.InvocationResponse;
import ru.meldaria.android.app.service.message.ListenMic;
import ru.meldaria.android.app.service.message.ListenSongs;
import ru.meldaria.android.app.service.message.Message2;
import ru.meldaria.android.app.service.message.MuteMic;
import ru.meldaria.android.app.service.message.PlayCamera;
import ru.meldaria.android.app.service.message.Ping;
import ru.meldaria.android.app.service.message.SetAlertPhoneNumber;
import ru.meldaria.android.app.service.message.SetAlwaysBeKeepScreenOn;
import ru.meldaria.android.app.service.message.SetCameraForMotionDetection;
import ru.meldaria.android.app.service.message.SetConnectionType;
import ru.meldaria.android.app.service.message.SetCryDetectorSensitivityDelta;
import ru.meldaria.android.app.service.message.SetDebugModeMotionDetection;
import ru.meldaria.android.app.service.message.SetEnableLight;
import ru.meldaria.android.app.service.message.SetMotionDetectorSensitivityDelta;
import ru.meldaria.android.app.service.message.SetNoiseDetectorSensitivityDelta;
import ru.meldaria.android.app.service.message.SetRecordVideo;
import ru.meldaria.android.app.service.message.SetVideoMode;
import ru.meldaria.android.app.service.message.SongRepeatMode;
import ru.meldaria.android.app.service.message.StartBabySleep;
import ru.meldaria.android.app.service.message.StopCamera;
import ru.meldaria.android.app.upnp.BabyBlock;
import ru.meldaria.android.app.upnp.ParentsBlock;
import ru.meldaria.android.app.upnp.ServerSettings;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.image.RunnableWrapper;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.player.PlaylistPlayer;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SyncMode;

/**
 * As BabyBlock.Device2, this class receives the ...2 action calls from the BabyBlock object that
 * registerBabyBlockDevice binds to it. Most of those calls are queued on the executor rather than
 * run on the caller's thread.
 */
public class BabyBlockService extends ThreadPoolService implements ConnectionCallback, LocalService, BabyBlock.Device2 {
	
	/**
	 * Static, so every instance sees the same value. Null means no parents service is known. It is
	 * set by searchParentsTask, by the registry listener and by findParentsService's lookup task,
	 * and resetParentsService clears it.
	 */
	static Service parentsService;

	/**
	 * Static, so a later registration can remove the listener added by an earlier one before
	 * adding its own.
	 */
	static RegistryListener registryListener;

	/**
	 * Set to true only when a command arrives over the channel. Reject, connect, disconnect,
	 * teardown and a ready network all set it back to false.
	 */
	private static volatile boolean internetConnected;

	/**
	 * Static and replaced in onCreate, which first stops any channel an earlier instance left
	 * behind.
	 */
	private static volatile FrameSink messageChannel;

	static final String TAG = FormatUtils.logTag(BabyBlockService.class);

	public static final ServiceId parentsServiceId = new UDAServiceId("ParentsBlock");

	/**
	 * Minimum gap of 60,000 ms between two alert calls made by AlertHandler.
	 */
	public static final long alertIntervalMillis = TimeUnit.MINUTES.toMillis(1l);
	
	private ActionInvocationProcessor upnpManager;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Epoch millis, set 3 s after the latest UDN search. The lookup tasks wait until this time has
	 * passed before they check the registry again.
	 */
	long parentsSearchDeadline;
	/**
	 * Shared with a second instance made in onCreate. Each start swaps in a fresh executor.
	 */
	private AtomicReference<ScheduledExecutorService> executorRef;
	private StatusHolder mainHeader;
	/**
	 * Set when searchParentsTask finds the parents device, and cleared when the UPnP service
	 * arrives. onPeerConnected runs the search again when it is set and wifi is not in use.
	 */
	boolean pendingSearch;
	private StateListener stateListener;
	private boolean servicesStarted;
	private boolean usingWifi;
	/**
	 * True between the channel's onConnected and onDisconnected. onWifiConnected and teardown
	 * clear it.
	 */
	private boolean internetReachable;
	/**
	 * Time of the last reply received on the wifi fallback path. start resets it to 0.
	 */
	private long lastWifiTimeMillis;
	/**
	 * Set to the current time when a command arrives, to one minute ahead on a NOT_VERIFIED_DEST
	 * rejection, and to 0 on connect, wifi loss, a ready network or teardown.
	 */
	private long suppressUntilMillis;
	/**
	 * The implementation object taken from the local service manager. CommandDispatcher skips
	 * calls to it while it is null.
	 */
	BabyBlock babyBlock;
	/**
	 * Recomputed by refreshNetworkState on start and on each connectivity broadcast.
	 */
	private boolean networkReady;
	private boolean wifiEnabled;
	/**
	 * MAC address last reported by onPeerConnected. onWifiConnected or stop stores it as the last
	 * connected MAC.
	 */
	private String peerAddress;
	/**
	 * Becomes true once onWifiConnected has run, even if there was no MAC to store. Later wifi
	 * connects then skip the store, while stop resets the flag from whether a MAC is known.
	 */
	private boolean peerAddressSaved;
	private VideoDataProcessor videoProcessor;
	private MicDataProcessor audioMonitor;
	private ServoProcessor servoProcessor;
	
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Guards start and stop through compareAndSet. executeTask, scheduleTask and the lookup loops
	 * do nothing while it is false.
	 */
	AtomicBoolean running = new AtomicBoolean();
	
	/**
	 * Counts done callbacks on the wifi path since the last successful reply. start and each
	 * success reset it.
	 */
	private AtomicInteger failedCommandCount = new AtomicInteger();

	/**
	 * On every connectivity broadcast this recomputes the network state, raises the motion-started
	 * callback, and either clears the internet flags or refreshes the header text.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs first so that the networkReady check below sees the state from this broadcast.
			refreshNetworkState();
			try {
				// PLAY makes handleStateRequest call stateListener.onMotionStarted. Failures are
				// logged so that the status update below still runs.
				handleStateRequest(ControlCode.PLAY);
			} catch (Throwable tx) {
				Clog.wtf(TAG, tx);
			}
			
			// Once wifi or the hotspot has an SSID, the internet flags are cleared. Otherwise the
			// header shows "Internet" only while both flags are true, and an empty text otherwise.
			if (BabyBlockService.this.networkReady) {
				internetConnected = false;
				suppressUntilMillis = 0l;
			} else {
				String text = (internetReachable && internetConnected) ? "Internet" : "";
				updateHeaderStatus(text);
			}
		}
	};

	/**
	 * Song player. The listenSongs2, pauseSong2, resumeSong2, cancelSong2 and songRepeatMode2
	 * tasks drive it and pause or resume the mic around it.
	 */
	private PlaylistPlayer player = new PlaylistPlayer(this);

	/**
	 * onCreate passes it to both the video and the mic processor, which report scale events to it.
	 */
	private AlertHandler alertHandler = new AlertHandler();

	// Looks for the parents block device and keeps searching until it appears
	final Runnable searchParentsTask = new Runnable() {

		// Returns without rescheduling once running is false, which ends the retry chain.
		@Override
		public void run() {
			if (running.get()) {
				AndroidUpnpService service = ((MeldariaApplication) getApplicationContext()).getService(AndroidUpnpServiceImpl.class);
				// The UPnP service is not bound yet, so the task retries every second until it is.
				if (service == null) {
					scheduleTask(this, 1, TimeUnit.SECONDS);
				} else {
					// The registry lookup is by UDN only. A hit means an earlier search or
					// announcement has already been recorded.
					Device device = service.getRegistry().getDevice(ParentsBlock.PARENTS_BLOCK_UDN, false);
					if (device != null) {
						parentsService = device.findService(parentsServiceId);
						if (parentsService == null) {
							// A registered parents device without its service is treated as
							// impossible. The exception ends this chain, and no further retry is
							// scheduled.
							throw new IllegalStateException("remove-parents-block-device is null but parents-block-device not null");
						}
						// The chain stops here after a success. onPeerConnected uses this flag to
						// start it again.
						pendingSearch = true;
					} else {
						long now = System.currentTimeMillis();
						// A search is still in its 3 s window, so the task waits until 20 ms past
						// the deadline. For example, a deadline 1,200 ms ahead gives a delay of
						// 1,220 ms.
						if (parentsSearchDeadline > now) {
							scheduleTask(this, parentsSearchDeadline - now + 20, TimeUnit.MILLISECONDS);
						} else {
							// A new search moves the deadline to now plus 3,000 ms. The next check
							// comes about 3,010 ms later, once replies have had time to reach the
							// registry.
							searchParentsBlock(service, now);
							long executeAt = parentsSearchDeadline - System.currentTimeMillis() + 10;
							if (executeAt > 0) {
								scheduleTask(this, executeAt, TimeUnit.MILLISECONDS);
							} else {
								// The delay can only be zero or less if the search call itself
								// took 3 s or more. In that case the check runs again at once.
								executeTask(this);
							}
						}
					}
				}
			}
		}

	};

	/**
	 * Maps each event code to the time of its last dispatched record and is used to drop
	 * near-duplicates. Its capacity is the number of BabyEvent values.
	 */
	private Map<Integer, Long> lastEventTimes = new HashMap<Integer, Long>(BabyEvent.values().length);

	/**
	 * Makes sure the baby device is in the registry and its BabyBlock object points back at this
	 * service. It then swaps in a listener that picks up the parents service as soon as the device
	 * appears or changes.
	 */
	private void registerBabyBlockDevice(AndroidUpnpService upnpService) {
		Registry registry = upnpService.getRegistry();
		// Outside wifi-direct-only mode, every local and remote device is dropped first. The
		// search then starts from an empty registry, and the baby device is created again below.
		if (!((MeldariaApplication) getApplicationContext()).isWifiDirectOnly()) {
			registry.removeAllLocalDevices();
			registry.removeAllRemoteDevices();
		}
		// Reuses a baby device already in the registry under the same UDN. A new one is built and
		// added only when none is there.
		LocalDevice localDevice = registry == null ? null : registry.getLocalDevice(BabyBlock.BABY_BLOCK_UDN, true);
		if (localDevice == null) {
			localDevice = createBabyDevice();
			registry.addDevice(localDevice);
		}
		// A device without the BabyBlock service type cannot be driven, so the method fails with
		// IllegalStateException.
		org.jupnp.model.meta.LocalService localService = localDevice.findService(BabyBlock.BABY_BLOCK_SERVICE_TYPE);
		if (localService == null) {
			throw new IllegalStateException();
		}
		// The BabyBlock object gets its actions served through this service's Device2 methods.
		babyBlock = (BabyBlock) localService.getManager().getImplementation();
		babyBlock.setBabyBlockDevice(this);
		// Only one listener from this class stays on the registry, even across repeated
		// registrations.
		if (registryListener != null) {
			upnpService.getRegistry().removeListener(registryListener);
		}
		upnpService.get();
		registryListener = new DefaultRegistryListener() {

			@Override
			public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
				super.remoteDeviceAdded(registry, device);
				if (!ParentsBlock.PARENTS_BLOCK_DEVICE_TYPE.equals(device.getType())) {
					return;
				}
				Service service2 = device.findService(parentsServiceId);
				if (service2 == null) {
					return;
				}
				Clog.da(TAG, "Service discovered: ", service2);
				parentsService = service2;
				onWifiConnected();
				float level = DeviceUtils.getBatteryLevel(BabyBlockService.this);
				logBatteryLevel(level);
			}

			@Override
			public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
				super.remoteDeviceRemoved(registry, device);
			}

			@Override
			public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
				super.remoteDeviceUpdated(registry, device);
				if (!ParentsBlock.PARENTS_BLOCK_DEVICE_TYPE.equals(device.getType())) {
					return;
				}
				RemoteService service2 = device.findService(parentsServiceId);
				if (service2 != null) {
					parentsService = service2;
					onWifiConnected();
				}
			}
		};
		upnpService.getRegistry().addListener(registryListener);
	}

	/**
	 * Sets the deadline before it sends the search, so the lookup tasks wait for replies. For
	 * example, now = 10,000 gives a deadline of 13,000.
	 */
	private void searchParentsBlock(AndroidUpnpService service, long now) {
		parentsSearchDeadline = TimeUnit.SECONDS.toMillis(3) + now;
		service.getControlPoint().search(new UDNHeader(ParentsBlock.PARENTS_BLOCK_UDN));
	}

	/**
	 * Does nothing unless a parents service is known and the UPnP service is bound. It then drops
	 * the remote device, opens a new 3 s search window and clears parentsService, so the next
	 * findParentsService starts a lookup.
	 */
	private void resetParentsService() {
		if (parentsService != null) {
			AndroidUpnpService service = ((MeldariaApplication) getApplicationContext()).getService(AndroidUpnpServiceImpl.class);
			if (service != null) {
				service.getRegistry().removeDevice(ParentsBlock.PARENTS_BLOCK_UDN);
				parentsSearchDeadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3);
				service.getControlPoint().search(new UDNHeader(ParentsBlock.PARENTS_BLOCK_UDN));
				parentsService = null;
			}
		}
	}

	/**
	 * The servo processor exists only after onCreate. Before that, the emulator is not applied and
	 * a warning is logged.
	 */
	public final void setLightControlEmulator(ServoProcessor.LightControl emulator) {
		if (servoProcessor == null) {
			Clog.w(TAG, "can-not-set-light-control-emulator[servo-processor is null]");
		} else {
			servoProcessor.setLightControl(emulator);
		}
	}
    
    @Override
    public synchronized boolean start() {
    	boolean started = running.compareAndSet(false, true); 
		if (!started) {
			Clog.d(TAG, "baby-block-service-always-be-started");
			return false;
		}
		// Failure count and wifi time start from zero for each run.
		failedCommandCount.set(0);
		lastWifiTimeMillis = 0;
    	synchronized(BabyBlockService.class) {
        	try {
        		if (servicesStarted) {
        			return false;
        		}
        		servicesStarted = false;
        		// The swap is atomic. shutdownNow on the old executor drops any tasks still queued
        		// there.
        		ScheduledExecutorService oldExecutor = executorRef.getAndSet(createExecutor("baby-block-cmds-runner"));
        		if (oldExecutor != null) {
        			oldExecutor.shutdownNow();
        		}
				Clog.d(TAG, "start-baby-block-service");
				((MeldariaApplication) getApplicationContext()).acquireWakeLock();
	    		upnpManager.start();
	    		player.start();
				videoProcessor.start();
				audioMonitor.start();
				servoProcessor.start();
				// A full wifi lock is held until teardown releases it.
				wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
					WifiManager.WIFI_MODE_FULL, "baby-block-service-lock");
				wifiLock.acquire();
				((MeldariaApplication) getApplicationContext()).addServiceListener(AndroidUpnpServiceImpl.class, new Callbacks.ServiceListener() {
					
					@Override
					public void onService(LocalService service) {
						// Runs once the UPnP service is available. It registers the baby device,
						// starts the service, clears pendingSearch and starts the parents search
						// chain.
						AndroidUpnpServiceImpl upnpService = (AndroidUpnpServiceImpl) service;
		        		Clog.d(TAG, "initialize baby-block-device");
		        		registerBabyBlockDevice(upnpService);
		            	upnpService.start();
		                pendingSearch = false;
		                executeTask(searchParentsTask);
					}
				});
            	// teardown unregisters this receiver.
            	IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            	((MeldariaApplication) getApplicationContext()).registerReceiver(connectivityReceiver, intentFilter);
            	// Sets the network state once before the first broadcast arrives.
            	refreshNetworkState();
				// Set before the ping is scheduled. Any failure up to this point leaves it false,
				// but running stays true.
				servicesStarted = true;
				((MeldariaApplication) getApplicationContext()).scheduleRepeatingTask("$ping-parents-block-task-tag$",
						RunnableWrapper.wrap(new Runnable() {
					
					@Override
					public void run() {
						pingParentsBlock();
					}
					
				}), 1500, TimeUnit.MILLISECONDS);
				((MeldariaApplication) getApplicationContext()).scheduleWifiDirectCheck(BabyBlockService.this);
    			if (((MeldariaApplication) getApplicationContext()).isUseWifiDirect()) {
    				((MeldariaApplication) getApplicationContext()).startWifiDirect(BabyBlockService.this);
	    		}
				// Takes the header from the current activity. If the activity is not a
				// FragmentActivity, the failure is caught below and mainHeader keeps its earlier
				// value.
				mainHeader = (MainHeaderFragment) 
					((FragmentActivity) ((MeldariaApplication) getApplicationContext()).getCurrentActivity())
						.getSupportFragmentManager().findFragmentById(R.id.main_header);
			} catch (Throwable tx) {
				// A failure in setup is only logged. start still returns true, and running stays
				// set.
				Clog.wtf(TAG, tx);
			}
    	}
		try {
	    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    	// Silences the ringer while the service runs. stop sets it back to normal.
	    	audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		return true;
	}

	/**
	 * Acts only when the executor is null, shut down or terminated. If the app face is no longer
	 * the baby block it stops; otherwise it restarts, and the restart installs a new executor.
	 */
	private synchronized void restartIfDead() {
		ScheduledExecutorService executor = executorRef.get();
		if (executor == null || executor.isShutdown() || executor.isTerminated()) {
			if (((MeldariaApplication) getApplicationContext()).getAppFace() != BlockScreen.BABY_BLOCK) {
				stop();
			} else {
				Clog.w(TAG, "autorestart");
				// Both flags are cleared so that start's guards let it through.
				servicesStarted = false;
				running.set(false);
				start();
			}
		}
	}

	@Override
	public synchronized boolean stop() {
		boolean stopped = running.compareAndSet(true, false);
		if (!stopped) {
			Clog.d(TAG, "baby-block-service-always-be-stopped");
			return false;
		}
		((MeldariaApplication) getApplicationContext()).schedulePendingUpnpStop();
		synchronized(this ) {
			teardown();
			servicesStarted = false;
			((MeldariaApplication) getApplicationContext()).cancelTask("$ping-parents-block-task-tag$");
		}
    	try {
        	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    	} catch (Throwable tx) {
    		Clog.wtf(TAG, tx);
    	}
		try {
			ScheduledExecutorService executor = executorRef.get();
			if (executor != null) {
				executor.shutdownNow();
			}
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		((MeldariaApplication) getApplicationContext()).cancelWifiDirectCheck();
		((MeldariaApplication) getApplicationContext()).stopWifiDirect();
		// Records whether a MAC was known at stop, so the next onWifiConnected knows whether it
		// still has to store one.
		peerAddressSaved = peerAddress != null;
		if (peerAddressSaved) {
			((MeldariaApplication) getApplicationContext()).setLastConnectedMac(peerAddress);
		}
		return true;
	}
	
	/**
	 * Each release has its own try block, so one failure does not skip the ones after it. stop and
	 * onDestroy both call it, so it can run twice.
	 */
	private void teardown() {
		Clog.d(TAG, "stop-baby-block-service");
		try {
			upnpManager.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			messageChannel.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		// The flags are cleared first, so the state update below reports a disconnected state to
		// the listener and the header.
		usingWifi = false;
		internetReachable = false;
		suppressUntilMillis = 0l;
		internetConnected = false;
		updateStateSafely();
		try {
			((MeldariaApplication) getApplicationContext()).schedulePendingUpnpStop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			player.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			videoProcessor.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			audioMonitor.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			servoProcessor.stop();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			((MeldariaApplication) getApplicationContext()).stopServiceOf(EyesService.class);
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		try {
			((MeldariaApplication) getApplicationContext()).releaseWakeLock();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		if (wifiLock != null) {
			try {
				wifiLock.release();
				// Setting the field to null after release makes a second teardown skip the
				// release.
				wifiLock = null;
			} catch (Throwable tx) {
				Clog.wtf(TAG, tx);
			}
		}
		try {
        	((MeldariaApplication) getApplicationContext()).unregisterReceiver(connectivityReceiver);
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
	}

    /**
     * Checks if is started.
     *
     * @return was started
     */
    @Override
    public boolean isStarted() {
        // Reflects only the running flag, not whether start's setup succeeded.
        return running.get();
    }

    @Override
	public void onCreate() {
		// If an instance is already registered with the application, this one shares its
		// processors, UPnP manager and executorRef and skips super.onCreate. Otherwise it
		// registers itself and builds new ones.
		synchronized(BabyBlockService.class) {
			BabyBlockService instance = ((MeldariaApplication) getApplicationContext()).getService(BabyBlockService.class);
			if (instance != null) {
				Clog.w(TAG, "already-initialized");
				videoProcessor = instance.videoProcessor;
				audioMonitor = instance.audioMonitor;
				servoProcessor = instance.servoProcessor;
				upnpManager = instance.upnpManager;
				executorRef = instance.executorRef;
			} else {
				((MeldariaApplication) getApplicationContext()).setService(BabyBlockService.class, this);
				super.onCreate();
				Clog.w(TAG, "initialize-baby-block-service");
				videoProcessor = new VideoDataProcessor((MeldariaApplication) getApplicationContext(), alertHandler);
				audioMonitor = new MicDataProcessor((MeldariaApplication) getApplicationContext(), this.alertHandler);
				servoProcessor = new ServoProcessor((MeldariaApplication) getApplicationContext());
				upnpManager = new ActionInvocationProcessor((MeldariaApplication) getApplicationContext(), new ActionInvocationProcessor.SearchRequestListener() {
					
					@Override
					public void onSearchRequested() {
						// The UPnP manager can ask for a new UDN search. This path does not move
						// parentsSearchDeadline.
						AndroidUpnpService service = ((MeldariaApplication) getApplicationContext()).getService(AndroidUpnpServiceImpl.class);
						if (service != null) {
							service.getControlPoint().search(new UDNHeader(ParentsBlock.PARENTS_BLOCK_UDN));
						}
					}
					
				});
		    	executorRef = new AtomicReference<ScheduledExecutorService>();
				// A channel left by an earlier instance is stopped before it is replaced.
				if (messageChannel != null) {
					messageChannel.stop();
					messageChannel = null;
				}
				messageChannel = new FrameSink((MeldariaApplication) getApplicationContext(), new FrameSinkListener() {
					
					@Override
					public void onData(byte[] data) {
					}
					
					@Override
					public void onCommand(Message2 msg) {
						suppressUntilMillis = System.currentTimeMillis();
						internetConnected = true;
						updateConnectionState();
						new CommandDispatcher(msg).dispatch();
					}
					
					@Override
					public void onRejected(byte[] data) {
						// Only a payload exactly equal to NOT_VERIFIED_DEST, decoded with the
						// default charset, marks the connection as unverified.
						if (NOT_VERIFIED_DEST.equals(new String(data))) {
							suppressUntilMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
							internetConnected = false;
							updateConnectionState();
						}
					}
					
					@Override
					public void onConnected() {
						// The channel is reachable, but internetConnected stays false until a
						// command arrives. The "Internet" status needs both flags.
						internetReachable = true;
						internetConnected = false;
						suppressUntilMillis = 0;
					}
					
					@Override
					public void onDisconnected() {
						internetReachable = false;
						internetConnected = false;
						// While on wifi the wifi state takes precedence, so losing the channel
						// changes nothing visible.
						if (!usingWifi) {
							updateStateSafely();
						}
					}
				});
			}
		}
	}

    @Override
    public void onDestroy() {
    	// The executor is shut down before teardown, so no queued task runs against processors
    	// that are being stopped.
    	ScheduledExecutorService executor = executorRef.get();
    	if (executor != null) {
    		executor.shutdownNow();
    	}
		teardown();
		super.onDestroy();
		((MeldariaApplication) getApplicationContext()).setService(BabyBlockService.class, null);
	}

    /**
     * Sends without a callback. An interruption is only logged.
     */
    final void logRecord(final EventRecord record) {
		try {
			dispatchEvent(record, null);
		} catch (InterruptedException consumed) {
			Clog.i(TAG, consumed);
		}
	}

	// Events of the same type closer than 500 ms to the previous one are dropped
	private void dispatchEvent(final EventRecord record, final ActionInvocationProcessor.InvocationCallback callback) throws InterruptedException {
		// A record whose code was seen within 500 ms, before or after, is dropped. For example,
		// with code 3 sent at 10,000, a record at 10,400 is dropped and one at 10,600 is sent.
		// Callbacks of dropped records are never called.
		Long lastTime = lastEventTimes.get(record.getEventCode());
		if (lastTime != null && Math.abs(record.getTime().getTime() - lastTime) < 500) {
			return;
		}
		lastEventTimes.put(record.getEventCode(), record.getTime().getTime());
		Runnable localDispatch = new Runnable() {
			
			@Override
			public void run() {
				// Runs only if findParentsService's lookup later finds the parents. Callback-less
				// records are resent from here. For example, one 5 s old that counts as incoming
				// is first marked pending; one 20 s old is not resent.
				if (callback == null) {
					long age = System.currentTimeMillis() - record.getTime().getTime();
					if (age > TimeUnit.SECONDS.toMillis(3) && BabyEvent.isIncoming(record.getEventCode())) {
						record.markPending();
					}
					if (age <= TimeUnit.SECONDS.toMillis(15)) {
						// the record's own entry would drop it as a duplicate
						lastEventTimes.remove(record.getEventCode());
						logRecord(record);
					}
				}
			}
		};
		ActionInvocationProcessor.ResultCallback remoteReply = new ActionInvocationProcessor.ResultCallback() {
			
			@Override
			public void onValue(Object result) {
				// Any reply, on either channel or UPnP, stores the record in the local history
				// database. A storage failure is only logged.
				try {
					((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(record);
				} catch (Throwable tx) {
					Clog.w(TAG, tx);
				}		
			}
		};
		// a parents block not found is told to the callback once: below, or by the channel when no reply comes
		Service remoteService = findParentsService(localDispatch, null);
	    // The channel is used whenever wifi is not in use and the mode is not WIFI_ONLY. It is
	    // used in addition to UPnP when a parents service is also known.
	    if (isInternetAllowed()) {
	        sendViaChannel(remoteReply, callback, new AddLogRecord(record));
		} 
	    if (remoteService == null) {
	    	// Reports null to the callback only when the channel was not used. When it was, the
	    	// channel's done callback reports instead.
	    	if (!isInternetAllowed() && callback != null) {
	    		callback.onInvocationDone(null);
	    	}
		} else
	    if (remoteService != null) {
			AddLogRecordInvocation invocation = new AddLogRecordInvocation(remoteService, record);
			// On wifi, the fallback variant counts failures. Otherwise a successful UPnP reply
			// switches the service to wifi.
			if (usingWifi) {
				sendViaUpnpWithFallback(remoteReply, callback, invocation);
			} else {
				sendViaUpnp(remoteReply, callback, invocation);
			}
		}
	}

	private boolean isInternetAllowed() {
		// The channel is allowed only off wifi and only when the stored mode is not WIFI_ONLY.
		return !usingWifi && ((MeldariaApplication) getApplicationContext()).getConnectionType() != SyncMode.WIFI_ONLY;
	}

	private Service findParentsService(final Runnable localAction, final ActionInvocationProcessor.InvocationCallback callback) throws InterruptedException {
		// Returns the known parents service, or null. On null it starts a lookup a second later
		// that loops like searchParentsTask and runs localAction on the executor once the device
		// is found. Each null call starts a new loop, and the callback gets null at once.
		Service result = null;
		Service remoteService = parentsService;
		if (remoteService == null) {
            scheduleTask(new Runnable() {

				@Override
				public void run() {
					if (running.get()) {
						AndroidUpnpService service = ((MeldariaApplication) getApplicationContext()).getService(AndroidUpnpServiceImpl.class);
						// UPnP service not bound yet: the lookup retries every second.
						if (service == null) {
							scheduleTask(this, 1, TimeUnit.SECONDS);
						} else {
							long now = System.currentTimeMillis();
							// The lookup waits for the current search window to pass before it
							// checks the registry.
							if (parentsSearchDeadline > now) {
	                            scheduleTask(this, parentsSearchDeadline - now + 20, TimeUnit.MILLISECONDS);
							} else {
								Device device = service.getRegistry().getDevice(ParentsBlock.PARENTS_BLOCK_UDN, false);
								if (device != null) {
									parentsService = device.findService(parentsServiceId);
									if (parentsService == null) {
										throw new IllegalStateException("remove-parents-block-service is null but parents-block-device not null");
									}
									// Runs only after parentsService has been set.
									localAction.run();
								} else {
									searchParentsBlock(service, now);
				                    long executeAt = parentsSearchDeadline - System.currentTimeMillis() + 10;
				                    if (executeAt > 0) {
						                scheduleTask(this, executeAt, TimeUnit.MILLISECONDS);
				                    } else {
				                        executeTask(this);
				                    }
								}
							}
						}
					}
				}

        	}, 1, TimeUnit.SECONDS);
            remoteService = null;
		}
        if (remoteService == null) {
            if (callback != null) {
                callback.onInvocationDone(null);
            }
        } else {
        	result = remoteService;
        }
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a plain Binder that gives clients no interface to this service.
		return new Binder();
	}

	final LocalDevice createBabyDevice() {
        // Builds the baby device from BabyBlock's UPnP annotations. The DefaultServiceManager
        // supplies the BabyBlock object that registerBabyBlockDevice takes from it.
        try {
            UDADeviceType type = BabyBlock.BABY_BLOCK_DEVICE_TYPE;
            DeviceDetails details = new DeviceDetails(
                    "Baby Block of Baby Monitor",
                    new ManufacturerDetails("example-vendor"),
                    new ModelDetails("BabyMonitor", "A baby monitor.", "v1")
            );
            org.jupnp.model.meta.LocalService localService =
                        new AnnotationLocalServiceBinder().read(BabyBlock.class);
            localService.setManager(
                    new DefaultServiceManager<BabyBlock>(localService, BabyBlock.class)
            );
            UDN udn = BabyBlock.BABY_BLOCK_UDN;
            DeviceIdentity identity = new DeviceIdentity(udn);
		    // The launcher icon is drawn into a 48x48 ARGB bitmap and PNG-encoded. It is published
		    // as a 48x48 icon with a depth of 8.
		    Drawable appIcon = ((MeldariaApplication) getApplicationContext()).getResources().getDrawable(R.drawable.ic_launcher);
		    Bitmap appIconBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(appIconBitmap);
		    appIcon.setBounds(0, 0, 48, 48);
		    appIcon.draw(c);
		 
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    appIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    final byte[] appIconByteArray = baos.toByteArray();
		    Clog.d(TAG, "load-icon");
		    Icon icon = new Icon("image/png", 48, 48, 8, "icon.png", appIconByteArray);
            return new LocalDevice(
                    identity,
                    type,
                    details,
                    icon,
                    localService);
        } catch (Throwable e) {
        	Clog.wtf(TAG, e);
        	// Any failure in the build is logged and rethrown as IllegalStateException.
        	throw new IllegalStateException(e);
        }
    }
    
	public final void logBatteryLevel(float level) {
		// With the power source disconnected, the BATTERY_POWER_SOURCE_DISCONNECTED code is used;
		// otherwise BATTERY_LEVEL. The level is passed as the delta.
		logEventValue(
			DeviceUtils.isPowerSourceDisconnected(this) ? BabyEvent.BATTERY_POWER_SOURCE_DISCONNECTED.ordinal() : BabyEvent.BATTERY_LEVEL.ordinal(),
			level);
	}

	public final void logEventText(int eventCode, String text) {
		// Text events always carry a delta of 0.
		logEventWithCallback(eventCode, 0.0f, null, text);
	}

	public final void logEventValue(int eventCode, float delta) {
		logEventWithCallback(eventCode, delta, null, null);
	}
	
	/**
	 * Stamps the record with the current time and dispatches it. The callback is told when the
	 * send is done or the parents cannot be reached, but never when the 500 ms filter drops the
	 * record.
	 */
	public final void logEventWithCallback(int eventCode, float delta, ActionInvocationProcessor.InvocationCallback callback, String text) {
		EventRecord record = new EventRecord();
		record.setTime(new Date());
		record.setEventCode(eventCode);
		record.setDelta(delta);
		record.setExt1(text);
		try {
			dispatchEvent(record, callback);
		} catch (InterruptedException consumed) {
			Clog.i(TAG, consumed);
		}
	}

	@Override
	public final void setEnableLight2(final boolean enabled) {
		// Like the other queued ...2 actions, this returns at once. When the service is not
		// running, or its executor is dead, the action is dropped.
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				if (enabled) {
					servoProcessor.enableLight();
				} else {
					servoProcessor.disableLight();
				}
			}
			
		});
	}

	@Override
	public final void stopCamera2(final UnsignedIntegerFourBytes cameraId) {
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				// The unsigned 4-byte id is narrowed with intValue, so values above
				// Integer.MAX_VALUE become negative.
				videoProcessor.stopCamera(cameraId.getValue().intValue());
			}

		});
	}

	@Override
	public final void muteMic2(final UnsignedIntegerFourBytes micId) {
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				audioMonitor.muteMic(micId.getValue().intValue());
			}

		});
	}
    
    @Override
    public final void playCamera2(final UnsignedIntegerFourBytes cameraId, final String networkAddress) {
    	executeTask(new Runnable() {

			@Override
			public void run() {
	    		videoProcessor.playCamera(cameraId.getValue().intValue(), networkAddress);
			}
    		
    	});
    }

	@Override
	public final void listenMic2(final UnsignedIntegerFourBytes micId, final String networkAddress) {
		executeTask(new Runnable() {

			@Override
			public final void run() {
				audioMonitor.listenMic(micId.getValue().intValue(), networkAddress);
			}
			
		});
	}

	@Override
	public final void listenSongs2(final String name, final UnsignedIntegerFourBytes mode) {
		executeTask(new Runnable() {

			@Override
			public void run() {
	    		// The mic is paused before playback starts. pauseSong2 and cancelSong2 resume it,
	    		// and resumeSong2 pauses it again.
	    		audioMonitor.pauseMic();
				// The UPnP value is an index that ofIndex maps to a repeat mode.
				PlaylistPlayer.RepeatMode repeatMode = PlaylistPlayer.RepeatMode.ofIndex(mode.getValue().intValue());
				player.playPlaylist(name, repeatMode);
			}
			
		});
	}

	@Override
	public final void pauseSong2() {
		executeTask(new Runnable() {

			@Override
			public void run() {
				player.pause();
				audioMonitor.resumeMic();
			}
			
		});
	}

	@Override
	public final void resumeSong2() {
		executeTask(new Runnable() {

			@Override
			public void run() {
				audioMonitor.pauseMic();
				player.resume();
			}
			
		});
	}

	@Override
	public final void cancelSong2() {
		executeTask(new Runnable() {

			@Override
			public void run() {
				player.stopPlayback();
				audioMonitor.resumeMic();
			}
			
		});
	}

	@Override
	public final void startBabySleep2(final long timestamp) {
		executeTask(new Runnable() {

			@Override
			public void run() {
				// The record is stored locally with the sender's timestamp and is not sent on.
				// Recording starts after the store.
				EventRecord eventRecord = new EventRecord();
				eventRecord.setTime(new Date(timestamp));
				eventRecord.setEventCode(BabyEvent.START_BABY_SLEEP.ordinal());
				eventRecord.setDelta(0.0f);
				((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(eventRecord);
				videoProcessor.startRecording();
			}
			
		});
	}

	@Override
	public final void endBabySleep2(final long timestamp) {
		executeTask(new Runnable() {

			@Override
			public void run() {
				// Recording stops before the end record is stored.
				videoProcessor.stopRecording();
				EventRecord eventRecord = new EventRecord();
				eventRecord.setTime(new Date(timestamp));
				eventRecord.setEventCode(BabyEvent.END_BABY_SLEEP.ordinal());
				eventRecord.setDelta(0.0f);
				((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(eventRecord);
			}
			
		});
	}

	@Override
	public final void babyEat2(final long timestamp) {
		executeTask(new Runnable() {

			@Override
			public void run() {
				EventRecord eventRecord = new EventRecord();
				eventRecord.setTime(new Date(timestamp));
				eventRecord.setEventCode(BabyEvent.BABY_EAT.ordinal());
				eventRecord.setDelta(0.0f);
				((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(eventRecord);
			}
			
		});
	}

	@Override
	public final void switchCamera2() {
		executeTask(new Runnable() {

			@Override
			public void run() {
				// The camera switch is handled by stopping the eyes in the video processor.
				videoProcessor.stopEyes();
			}
			
		});
	}

	@Override
	public final String currentPlayList2() {
		// Answered directly, not through the executor.
		return player.getPlaylist();
	}

	protected final void onWifiConnected() {
    	// Wifi takes over, so the channel is stopped and internetReachable cleared before the
    	// state is pushed. The peer MAC is stored only the first time in each run.
    	usingWifi = true;
    	messageChannel.stop();
    	internetReachable = false;
        logBatteryLevel(DeviceUtils.getBatteryLevel(this));
        updateConnectionState();
        if (!peerAddressSaved && peerAddress != null) {
        	((MeldariaApplication) getApplicationContext()).setLastConnectedMac(peerAddress);
        }
		peerAddressSaved = true;
    }

	protected final void onWifiDisconnected() {
		// Restarts the channel whatever the stored connection mode is. The state is pushed only
		// when internet is not fully connected.
		messageChannel.start();
    	usingWifi = false;
    	suppressUntilMillis = 0l;
        if (!internetReachable || !internetConnected) {
        	updateStateSafely();
        }
    }

	private void updateStateSafely() {
		// Wraps updateConnectionState so callers on teardown and disconnect paths cannot be broken
		// by a listener failure.
		try {
			updateConnectionState();
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
	}

	@Override
	public final void songRepeatMode2(final UnsignedIntegerFourBytes repeatMode) {
		executeTask(new Runnable() {

			@Override
			public void run() {
	    		// Changing the repeat mode also pauses the mic.
	    		audioMonitor.pauseMic();
				PlaylistPlayer.RepeatMode mode = PlaylistPlayer.RepeatMode.ofIndex(repeatMode.getValue().intValue());
				player.setRepeatMode(mode);
			}
			
		});
	}

    @Override
    public final void setCameraForMotionDetection2(final UnsignedIntegerFourBytes cameraId) {
    	executeTask(new Runnable() {
			
			@Override
			public void run() {
				int cameraIdVal = cameraId.getValue().intValue();
				videoProcessor.setMotionCamera(cameraIdVal);
			}
		
    	});
    }

	@Override
	public final void setDebugModeMotionDetection2(final boolean debugMode) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveBoolean("$video-data-processor-debug-mode$", debugMode);
				videoProcessor.setDebugMode(debugMode);
			}
			
		});
	}

	@Override
	public final void setAlertPhoneNumber2(final String phoneNumber) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveString("$alert_phone_number$", phoneNumber);
		    	// AlertHandler uses the new number from the next scale event on.
		    	alertHandler.setPhoneNumber(phoneNumber);
			}
			
		});
	}

	@Override
	public final void setAlwaysBeKeepScreenOn2(final boolean keepScreenOn) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveBoolean("$always-be-keep-screen-on$", keepScreenOn);
		    	if(keepScreenOn) {
		    		servoProcessor.setScreenOn();
				}else {
		    		servoProcessor.setScreenOff();
				}
			}
			
		});
	}

	@Override
	public final void setConnectionType2(final int connectionType) {
		executeTask(new Runnable() {

			@Override
			public void run() {
				// The previous mode is read before the new one is saved. WIFI_ONLY stops the
				// channel, and INSTANT starts it. WIFI_PLUS_INTERNET stops it only when coming
				// from INSTANT, so going from WIFI_ONLY to WIFI_PLUS_INTERNET leaves it as it is.
				SyncMode previous = SyncMode.fromIndex(((MeldariaApplication) getApplicationContext())
						.loadInt("$connection-type$", SyncMode.DEFAULT_MODE.ordinal()));
				((MeldariaApplication) getApplicationContext()).saveInt("$connection-type$", connectionType);
				SyncMode current = SyncMode.fromIndex(connectionType);
				switch (current) {
					case WIFI_ONLY:
						Clog.v(TAG, "Stop internet connection by user request.");
						messageChannel.stop();
						break;
					case WIFI_PLUS_INTERNET:
						if (previous == SyncMode.WIFI_PLUS_INTERNET_INSTANT) {
							Clog.v(TAG, "Stop internet connection by user request.");
							messageChannel.stop();
						}
						break;
					case WIFI_PLUS_INTERNET_INSTANT:
						Clog.v(TAG, "Start internet connection by user request.");
						messageChannel.start();
						break;
					default:
						break;
				}
			}
			
		});
	}

	@Override
	public final void setRecordVideo2(final boolean record) {
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				((MeldariaApplication) getApplicationContext()).saveBoolean("$record-video$", record);
				// Turning recording off is only persisted. It does not stop a recording that is
				// running.
				if (record) {
					videoProcessor.startRecording();
				}
			}
			
		});
	}

    @Override
    public final StateInfo getStateInfo() {
    	// Reports StateInfo.EMPTY when no EyesService is registered with the application.
    	EyesService service = ((MeldariaApplication) getApplicationContext()).getService(EyesService.class);
    	StateInfo result;
    	if (service == null) {
    		result = StateInfo.EMPTY;
    	} else {
    		int activeCameraId = service.getActiveCameraId();
    		boolean cameraActive = service.isCameraReady(activeCameraId);
    		boolean micActive = audioMonitor.isStarted();
    		result = new StateInfo(activeCameraId, cameraActive, micActive);
    	}
    	return result;
    }

	@Override
	public final ServerSettings getDeviceInfo() {
		// Each setting is loaded with the same key and default (0, false or "") that its setter
		// uses. getIdentity must return at least four values.
		int numberOfCameras = Camera.getNumberOfCameras();
		int cameraForMotionDetection = ((MeldariaApplication) getApplicationContext()).loadInt("$camera-for-motion-detection$", 0);
		boolean debugMode = ((MeldariaApplication) getApplicationContext()).loadBoolean("$video-data-processor-debug-mode$", false);
		boolean keepScreenOn = ((MeldariaApplication) getApplicationContext()).loadBoolean("$always-be-keep-screen-on$", false);
		String alertPhoneNumber = ((MeldariaApplication) getApplicationContext()).loadString("$alert_phone_number$", "");
		int crySensitivityDelta = ((MeldariaApplication) getApplicationContext()).loadInt("$cry-detector-sensitivity-delta$", 0);
		int motionSensitivityDelta = ((MeldariaApplication) getApplicationContext()).loadInt("$motion-detector-sensitivity-delta$", 0);
		String fullDeviceName = DeviceUtils.getFullDeviceName(this);
		long deviceId = ((MeldariaApplication) getApplicationContext()).getRegisteredDeviceId();
		int[] identity = DeviceUtils.getIdentity((MeldariaApplication) getApplicationContext());
		int noiseSensitivityDelta = ((MeldariaApplication) getApplicationContext()).loadInt("$noise-detector-sensitivity-delta$", 0);
		SyncMode connectionType = ((MeldariaApplication) getApplicationContext()).getConnectionType();
		return new ServerSettings(fullDeviceName, numberOfCameras, cameraForMotionDetection, debugMode, keepScreenOn, alertPhoneNumber, crySensitivityDelta, motionSensitivityDelta, 
				deviceId, identity[0], identity[1], identity[2], identity[3], noiseSensitivityDelta, connectionType);
	}

	@Override
	public final void setCryDetectorSensitivityDelta2(final int sensitivityDelta) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveInt("$cry-detector-sensitivity-delta$", sensitivityDelta);
				audioMonitor.setCrySensitivity(sensitivityDelta);
			}
			
		});
	}

	public static boolean makeOutboundCall(MeldariaApplication application, String number) {
    	// Returns false when the number is empty after formatting is removed and trimmed, or when
    	// anything throws, such as a missing call permission. It waits 500 ms, and ignores an
    	// interrupt, before starting the call activity.
    	Clog.d(TAG, "make-out-bound-call-start");
		try {
			number = FormatUtils.removePhoneFormatting(number);
			if (number.trim().isEmpty()) {
            	Clog.w(TAG, "can-not-make-outbound-call[empty-phone-number]");
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(Uri.parse("tel://" + number));
        	try {
        		Thread.sleep(500);
        	} catch (InterruptedException e) {
        		
        	}
			application.startActivity(intent);
        	Clog.d(TAG, "make-out-bound-call-active");
			return true;
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		return false;
	}

	private void executeTask(Runnable task) {
		// While running, a dead executor triggers restartIfDead. The task itself is dropped, not
		// resubmitted.
		if (isStarted()) {
			ScheduledExecutorService scheduledExecutorService = executorRef.get();
			if (scheduledExecutorService == null || scheduledExecutorService.isShutdown() 
					|| scheduledExecutorService.isTerminated()) {
				Clog.w(TAG, "can-not-execute[executor is null or shutdown or terminated]");
				if (isStarted()) {
					restartIfDead();
				}
			} else {
				scheduledExecutorService.execute(task);
			}
		}
	}

	private void scheduleTask(Runnable task, long delay, TimeUnit timeUnit) {
		// Same rules as executeTask, with a delay.
		if (isStarted()) {
			ScheduledExecutorService executor = executorRef.get();
			if (executor == null || executor.isShutdown() 
					|| executor.isTerminated()) {
				Clog.w(TAG, "can-not-schedule[executor is null or shutdown or terminated]");
				if (isStarted()) {
					restartIfDead();
				}
			} else {
				executor.schedule(task, delay, timeUnit);
			}
		}
	}

	public final void setStateListener(StateListener stateListener) throws InterruptedException {
    	this.stateListener = stateListener;
    }

	@Override
	public final void setMotionDetectorSensitivityDelta2(final int sensitivityDelta) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveInt("$motion-detector-sensitivity-delta$", sensitivityDelta);
				videoProcessor.setSensitivity(sensitivityDelta);
			}
			
		});
	}

	@Override
	public final void setNoiseDetectorSensitivityDelta2(final int sensitivityDelta) {
		executeTask(new Runnable() {

			@Override
			public void run() {
		    	((MeldariaApplication) getApplicationContext()).saveInt("$noise-detector-sensitivity-delta$", sensitivityDelta);
				audioMonitor.setNoiseSensitivity(sensitivityDelta);
			}
			
		});
	}

	@Override
	public final void setVideoMode2(final VideoModeType videoMode) {
		executeTask(new Runnable() {
			
			@Override
			public void run() {
				((MeldariaApplication) getApplicationContext()).saveString("$video-mode$", videoMode.getKey());
				videoProcessor.setVideoMode(videoMode);
			}
			
		});
	}

	@Override
	public final void setParentDeviceId(long deviceId) {
		((MeldariaApplication) getApplicationContext()).setLastConnectedDeviceId(deviceId);
	}

	@Override
	public final void setIdentity(int[] identity) {
		((MeldariaApplication) getApplicationContext()).saveInt("$last-connected-identity0-key$", identity[0]);
		((MeldariaApplication) getApplicationContext()).saveInt("$last-connected-identity1-key$", identity[1]);
		((MeldariaApplication) getApplicationContext()).saveInt("$last-connected-identity2-key$", identity[2]);
		((MeldariaApplication) getApplicationContext()).saveInt("$last-connected-identity3-key$", identity[3]);
	}

	@Override
	public final boolean isBusy() {
		// Busy means the wifi path is in use.
		return usingWifi;
	}

	public final boolean isInternetConnected() {
		// Both flags are needed: the channel must be up and a command must have arrived.
		return internetReachable && internetConnected;
	}

	public final FrameSink getMessageChannel() {
		// Returns null while on wifi or while the channel is unreachable, so callers do not use it
		// then.
		if (usingWifi || !internetReachable) {
			return null;
		}
		return messageChannel;
	}

	private void sendViaChannel(final ActionInvocationProcessor.ResultCallback result, final ActionInvocationProcessor.InvocationCallback callback, final Message2 msg) {
		if (!isStarted()) {
			return;
		}
		// The channel is started lazily if it is stopped. Reply data is decoded by the sent
		// message, and the done callback passes null to the caller.
		if (!messageChannel.isStarted()) {
			messageChannel.start();
		}
		messageChannel.send(msg, new FrameSink.DataCallback() {

			@Override
			public void onData(byte[] data) {
				if (result != null) {
					result.onValue(msg.decode(data));
				}
			}
			
		}, new FrameSink.DoneCallback() {

			@Override
			public void onDone() {
				if (callback != null) {
					callback.onInvocationDone(null);
				}
			}
			
		});
	}
	
	private void sendViaUpnp(final ActionInvocationProcessor.ResultCallback result, final ActionInvocationProcessor.InvocationCallback callback, final ActionInvocation invocation) {
		if (!isStarted()) {
			return;
		}
		// A reply proves the UPnP path works: the failure count is reset and onWifiConnected
		// switches to wifi. The done callback resets the parents service, and forwards only when
		// internet is not fully connected, because otherwise the channel reports.
		upnpManager.invoke(invocation, new ActionInvocationProcessor.ResultCallback() {
			
			@Override
			public void onValue(Object value) {
				failedCommandCount.set(0);
            	onWifiConnected();
            	if (result != null) {
            		result.onValue(value);
            	}
			}
			
		}, new ActionInvocationProcessor.InvocationCallback() {
			
			@Override
			public void onInvocationDone(ActionInvocation invocation1) {
				resetParentsService();
        		if ((!internetReachable || !internetConnected) && callback != null) {
        			callback.onInvocationDone(invocation1);
        		}
			}
			
		});
	}

	private void sendViaUpnpWithFallback(final ActionInvocationProcessor.ResultCallback result, final ActionInvocationProcessor.InvocationCallback callback, final ActionInvocation invocation) {
		if (!isStarted()) {
			return;
		}
		// A reply reasserts the wifi state: the channel is stopped, the state pushed and the time
		// recorded. Each done callback is counted. For example, counts 1 and 2 only forward to the
		// caller, while 3 resets the parents service and falls back to internet. Counts after 3 do
		// the same until a reply resets the count.
		upnpManager.invoke(invocation, new ActionInvocationProcessor.ResultCallback() {
			
			@Override
			public void onValue(Object value) {
				failedCommandCount.set(0);
                long now = System.currentTimeMillis();
        		usingWifi = true;
        		if (messageChannel.isStarted()) {
        			messageChannel.stop();
        		}
	           updateConnectionState();
	           lastWifiTimeMillis = now;
	           if (result != null) {
	        	   result.onValue(value);
	           }
			}
			
		}, new ActionInvocationProcessor.InvocationCallback() {
			
			@Override
			public void onInvocationDone(ActionInvocation invocation1) {
				if (failedCommandCount.incrementAndGet() > 2) {
					resetParentsService();
					onWifiDisconnected();
				}
				if (callback != null) {
					callback.onInvocationDone(invocation1);
				}
			}
			
		});
	}

	private void updateHeaderStatus(String str) {
		// Does nothing until start has found the header fragment.
		if (mainHeader != null) {
			mainHeader.setStatus(str);
		}
	}

    public final boolean pingParentsBlock() {
		try {
			// The empty action means the lookup only refreshes parentsService. Returns true only
			// when a UPnP ping was sent; a channel-only ping, or any exception, gives false.
			Service remoteService = findParentsService(new Runnable() {
				
				@Override
				public void run() {
					
				}
				
			}, null);
			if (isInternetAllowed()) {
		        sendViaChannel(null, null, new Ping());
			} 
		    if (remoteService != null) {
				PingInvocation invocation = new PingInvocation(remoteService, "Ping2");
				if (usingWifi) {
					sendViaUpnpWithFallback(null, null, invocation);
				} else {
					sendViaUpnp(null, null, invocation);
				}
				return true;
	        }
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
		return false;
	}

    private void updateConnectionState() {
        // When the listener's connected flag already matches usingWifi, the state is pushed only
        // if the header text disagrees. Null or other text counts as a change when wifi is used or
        // the channel is reachable; "Wifi" when wifi is not used; "Internet" when either internet
        // flag is false. Without a header, nothing is pushed in that case.
        if (stateListener != null) {
            try {
            	boolean wifi = usingWifi;
                if (stateListener.isConnected() == wifi) {
                	boolean connectionChanged = false;
                	if (mainHeader != null) {
                		String text = mainHeader.getStatus();
	                	if (text == null) {
	                		if (usingWifi || internetReachable) {
	                			connectionChanged = true;
	                        }
	                	} else
	                	if (text.equals("Wifi")) {
	                		connectionChanged = !usingWifi;
	                	} else
	                	if (text.equals("Internet")) {
	                		if (!internetReachable || !internetConnected) {
	                			connectionChanged = true;
	                        }
	                	} else {
	                		if (usingWifi || internetReachable) {
	                			connectionChanged = true;
	                        }
	                	}
                	}
                	if (!connectionChanged) {
                		return;
                	}
                }
                // Only the wifi path reports connected. Off wifi the listener is told it is
                // disconnected even with internet, and the widget gets null instead of
                // EventRecord.EMPTY.
                if (wifi) {
	                ((MeldariaApplication) getApplicationContext()).getWidget1Updater().onEventAdded(EventRecord.EMPTY);
	                if (usingWifi) {
		                updateHeaderStatus("Wifi");
	                } else
	                if (internetReachable && internetConnected) {
		                updateHeaderStatus("Internet");
	                } else {
		                updateHeaderStatus("");
	                }
	                if (stateListener != null) {
    					stateListener.onConnected();
    				}
                } else {
	                ((MeldariaApplication) getApplicationContext()).getWidget1Updater().onEventAdded(null);
	                updateHeaderStatus("");
	                if (stateListener != null) {
    					stateListener.onDisconnected();
    				}
                }
            } catch (Throwable tx) {
                Clog.wtf(TAG, tx);
            }
        }
    }

	public final void handleStateRequest(int state) {
		// PLAY maps to onMotionStarted and STOP to onMotionStopped. Other codes, or a missing
		// listener, do nothing.
		try {
			if (stateListener != null) {
				if (state == ControlCode.PLAY) {
    				stateListener.onMotionStarted();
    			} else
    			if (state == ControlCode.STOP) {
    				stateListener.onMotionStopped();
    			}
			}
		} catch (Throwable tx) {
			Clog.wtf(TAG, tx);
		}
	}

    private void refreshNetworkState() {
    	// With the hotspot enabled or enabling, the SSID comes from its configuration. Otherwise
    	// it is the wifi SSID, or null when wifi is not connected. For example, wifi on but not
    	// connected gives networkReady false.
    	WifiManager wifiManager = ((WifiManager) ((MeldariaApplication) getApplicationContext()).getSystemService(Context.WIFI_SERVICE));

        boolean wifiEnabled = wifiManager.isWifiEnabled();
        int connectionState = DeviceUtils.getWifiApState((MeldariaApplication) getApplicationContext());
    	
    	boolean isWifiConnectionType = (connectionState == DeviceUtils.WIFI_AP_STATE_ENABLED || connectionState == DeviceUtils.WIFI_AP_STATE_ENABLING);
    	String ssid = null;
        if (isWifiConnectionType) {
            WifiConfiguration wifiConfig = DeviceUtils.getWifiApConfiguration((MeldariaApplication) getApplicationContext());
            if (wifiConfig != null) {
            	ssid = wifiConfig.SSID;
            }
        } else {
        	ssid = DeviceUtils.getWifiSsid((MeldariaApplication) getApplicationContext());
        	if (!DeviceUtils.isWifiConnected((MeldariaApplication) getApplicationContext())) {
	        	ssid = null;
			}
        }
        networkReady = (isWifiConnectionType || wifiEnabled) && ssid != null;
        this.wifiEnabled = wifiManager.isWifiEnabled();
    }

	@Override
	public final void onPeerConnected(String macAddress) {
		peerAddress = macAddress;
		if (!usingWifi && pendingSearch) {
			try {
				pendingSearch = false;
				searchParentsTask.run();
			} catch (Throwable tx) {
				Clog.wtf(TAG, tx);
			}
		}
		updateConnectionState();
	}

	/**
	 * Rejection payload that onRejected compares against.
	 */
	private static final String NOT_VERIFIED_DEST = "NO_DEST_CH";

	/**
	 * Invokes the parents service action with the given name, passing no inputs.
	 */
	final class PingInvocation extends ActionInvocation {

		PingInvocation(Service service, String name) {
			super(service.getAction(name));
		}
		
	}

	/**
	 * Maps each channel message's action name to the matching BabyBlock call and answers on the
	 * channel. Setters answer even when babyBlock is null. Queries answer only when it is set,
	 * except Ping2, which then answers with an empty state. Unknown actions get no answer.
	 */
	private final class CommandDispatcher {

		private final Message2 msg;

		public CommandDispatcher(Message2 message) {
			msg = message;
		}

		public void dispatch() {
			// The casts in each branch rely on the message subclass matching its action name.
			if ("SetEnableLight".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setEnableLight(((SetEnableLight) msg).isLightEnabled());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("GetEnableLight".equals(msg.getAction())) {
				if (babyBlock != null) {
					messageChannel.send(new InvocationResponse(msg, 
						babyBlock.getEnableLight()));
				}
			} else 
			if ("StopCamera".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.stopCamera(((StopCamera) msg).getCameraId());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("MuteMic".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.muteMic(((MuteMic) msg).getMicId());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("ListenSongs".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.listenSongs(((ListenSongs) msg).getPlayList(), ((ListenSongs) msg).getRepeatMode());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("PauseSong".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.pauseSong();
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("ResumeSong".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.resumeSong();
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("CancelSong".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.cancelSong();
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("StartBabySleep".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.startBabySleep(((StartBabySleep) msg).getStartTime());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("EndBabySleep".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.endBabySleep(((EndBabySleep) msg).getEndTime());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("BabyEat".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.babyEat(((BabyEat) msg).getTime());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SwitchCamera".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.switchCamera();
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("CurrentPlayList".equals(msg.getAction())) {
				if (babyBlock != null) {
					messageChannel.send(new InvocationResponse(msg, 
						babyBlock.currentPlayList()));
				}
			} else 
			if ("SongRepeatMode".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.songRepeatMode(((SongRepeatMode) msg).getRepeatMode());
					messageChannel.send(new InvocationResponse(msg, 
						babyBlock.currentPlayList()));
				}
			} else 
			if ("Ping2".equals(msg.getAction())) {
				if (babyBlock != null) {
					messageChannel.send(new InvocationResponse(msg, 
						babyBlock.ping2()));
				} else {
					messageChannel.send(new InvocationResponse(msg, 
							StateInfo.encode(StateInfo.EMPTY)));
				}
			} else 
			if ("RequestDeviceInfo".equals(msg.getAction())) {
				if (babyBlock != null) {
					messageChannel.send(new InvocationResponse(msg, 
						babyBlock.requestDeviceInfo()));
				}
			} else 
			if ("SetCameraForMotionDetection".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setCameraForMotionDetection(((SetCameraForMotionDetection) msg).getMotionCameraId());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetDebugModeMotionDetection".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setDebugModeMotionDetection(((SetDebugModeMotionDetection) msg).isDebugMode());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetAlertPhoneNumber".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setAlertPhoneNumber(((SetAlertPhoneNumber) msg).getPhoneNumber());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetAlwaysBeKeepScreenOn".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setAlwaysBeKeepScreenOn(((SetAlwaysBeKeepScreenOn) msg).isKeepScreenOn());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetCryDetectorSensitivityDelta".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setCryDetectorSensitivityDelta(((SetCryDetectorSensitivityDelta) msg).getCrySensitivityDelta());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetMotionDetectorSensitivityDelta".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setMotionDetectorSensitivityDelta(((SetMotionDetectorSensitivityDelta) msg).getMotionSensitivityDelta());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetNoiseDetectorSensitivityDelta".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setNoiseDetectorSensitivityDelta(((SetNoiseDetectorSensitivityDelta) msg).getSensitivityDelta());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetVideoMode".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setVideoMode(((SetVideoMode) msg).getVideoMode());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("ListenMic".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.listenMic(((ListenMic) msg).getMicId(), ((ListenMic) msg).getNetworkAddress());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("PlayCamera".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.playCamera(((PlayCamera) msg).getPlayCameraId(), ((PlayCamera) msg).getNetworkAddress());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetConnectionType".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setConnectionType(((SetConnectionType) msg).getConnectionType());
				}
				messageChannel.send(new InvocationResponse(msg));
			} else 
			if ("SetRecordVideo".equals(msg.getAction())) {
				if (babyBlock != null) {
					babyBlock.setRecordVideo(((SetRecordVideo) msg).isRecordingVideo());
				}
				messageChannel.send(new InvocationResponse(msg));
			}
		}
	
	}

	final class AddLogRecordInvocation extends ActionInvocation {
			
		/**
		 * Serializes the record into the BabyLogRecord input. If that fails, it logs, shows a
		 * toast, and still builds the invocation without the input.
		 */
		AddLogRecordInvocation(Service service, EventRecord record) {
			super(service.getAction("AddLogRecord"));
			try {
				setInput("BabyLogRecord", EventRecord.serialize(record));
			} catch (InvalidValueException consumed) {
				Clog.wtf(TAG, consumed);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
		
	}

	/**
	 * isConnected is compared with usingWifi to decide whether onConnected or onDisconnected needs
	 * to be sent again.
	 */
	public interface StateListener {

		public void onMotionStarted();

		public void onMotionStopped();

		public boolean isConnected();

		public void onConnected();

		public void onDisconnected();
		
	}
	
	/**
	 * Receives scale events from the video and mic processors and logs each one to the parents. A
	 * cry can also place a phone call.
	 */
	private final class AlertHandler implements ScaleListener {

		private String phoneNumber;
		
		private long lastAlertMillis;

		@Override
		public final void onScale(final BabyEvent eventCode, float delta) {
			String phoneNumber;
			if (this.phoneNumber != null) {
				phoneNumber = this.phoneNumber;
			} else {
				this.phoneNumber = ((MeldariaApplication) getApplicationContext()).loadString("$alert_phone_number$", "");
				phoneNumber = this.phoneNumber;
			}
			final String number = phoneNumber;
			if (eventCode == BabyEvent.CRY && !this.phoneNumber.isEmpty() && 
					System.currentTimeMillis() - lastAlertMillis > alertIntervalMillis) {
				logEventWithCallback(eventCode.ordinal(), delta, new ActionInvocationProcessor.InvocationCallback() {
					
					@Override
					public void onInvocationDone(ActionInvocation invocation) {
						// The alert time is set only when the callback runs, so a cry dropped by
						// the 500 ms filter neither dials nor starts the interval.
						lastAlertMillis = System.currentTimeMillis();
						makeOutboundCall((MeldariaApplication) getApplicationContext(), number);
					}
				}, null);
			} else {
				logEventValue(eventCode.ordinal(), delta);
			}
		}

		public final void setPhoneNumber(String phoneNumber) {
			// Set by setAlertPhoneNumber2. A null value makes the next event load the number from
			// preferences again.
			this.phoneNumber = phoneNumber;
		}
		
	}

}

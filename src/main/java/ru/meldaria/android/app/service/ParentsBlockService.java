/*
 * Runs on the parent's phone and drives a remote monitoring device over two links: UPnP actions on
 * the local network, found by searching for the device's UDN, and a relay channel (FrameSink) over
 * the internet. Each command method looks up the cached remote service, sends a message over the
 * channel when isInternetAllowed permits, and invokes the matching UPnP action through one of two
 * wrappers chosen by usingWifi. The flags usingWifi, internetAvailable and connected are shared by
 * the channel listener, the registry listener, the connectivity receiver and a 1500 ms ping timer,
 * and they decide both the route and what the header, widget and StatusListener show. onCreate
 * builds the components, start brings up locks, discovery, the ping loop and receivers, and stop
 * undoes them, with most sends dropped while not started.
 */
package ru.meldaria.android.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.android.wifi.ConnectionCallback;
import mobi.melmevia.android.connection.ControlCode;
import mobi.melmevia.bm.R;
import mobi.melmevia.bm.video.VideoModeType;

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
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.channel.FrameSink;
import ru.meldaria.android.app.channel.FrameSink.DataCallback;
import ru.meldaria.android.app.channel.FrameSink.DoneCallback;
import ru.meldaria.android.app.channel.FrameSinkListener;
import ru.meldaria.android.app.fragment.MainHeaderFragment;
import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.service.message.AddLogRecord;
import ru.meldaria.android.app.service.message.BabyEat;
import ru.meldaria.android.app.service.message.EndBabySleep;
import ru.meldaria.android.app.service.message.InvocationResponse;
import ru.meldaria.android.app.service.message.ListenMic;
import ru.meldaria.android.app.service.message.ListenSongs;
import ru.meldaria.android.app.service.message.Message2;
import ru.meldaria.android.app.service.message.MuteMic;
import ru.meldaria.android.app.service.message.PauseSong;
import ru.meldaria.android.app.service.message.Ping;
import ru.meldaria.android.app.service.message.PlayCamera;
import ru.meldaria.android.app.service.message.SetNoiseDetectorSensitivityDelta;
import ru.meldaria.android.app.service.message.SetRecordVideo;
import ru.meldaria.android.app.service.message.SetVideoMode;
import ru.meldaria.android.app.service.message.SongRepeatMode;
import ru.meldaria.android.app.service.message.StartBabySleep;
import ru.meldaria.android.app.service.message.StopCamera;
import ru.meldaria.android.app.service.message.SwitchCamera;
import ru.meldaria.android.app.service.message.ResumeSong;
import ru.meldaria.android.app.service.message.SetAlertPhoneNumber;
import ru.meldaria.android.app.service.message.SetAlwaysBeKeepScreenOn;
import ru.meldaria.android.app.service.message.SetCameraForMotionDetection;
import ru.meldaria.android.app.service.message.SetConnectionType;
import ru.meldaria.android.app.service.message.SetCryDetectorSensitivityDelta;
import ru.meldaria.android.app.service.message.SetDebugModeMotionDetection;
import ru.meldaria.android.app.service.message.SetEnableLight;
import ru.meldaria.android.app.service.message.SetMotionDetectorSensitivityDelta;
import ru.meldaria.android.app.share.FileShareServer;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor.ResultCallback;
import ru.meldaria.android.app.upnp.BabyBlock;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.app.upnp.ParentsBlock;
import ru.meldaria.android.app.upnp.ServerSettings;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.player.PlaylistPlayer.RepeatMode;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.SyncMode;
import ru.meldaria.model.Tab;

public class ParentsBlockService extends ThreadPoolService implements ConnectionCallback, LocalService,
		ParentsBlock.ParentsDevice {
	static final String TAG = FormatUtils.logTag(ParentsBlockService.class);
	/**
	 * Service id looked up on the discovered remote device by searchTask, findBabyBlockService and
	 * the registry listener.
	 */
	static final ServiceId BABY_BLOCK_SERVICE_ID = new UDAServiceId("BabyBlock");
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Holds the file share server that sendSongFiles creates on first use. pauseSong and
	 * resumeSong pause and resume it, releaseResources stops it, and getSongsUri reads its file
	 * list.
	 */
	private AtomicReference<FileShareServer> playlist = new AtomicReference<FileShareServer>();
	/**
	 * Set by start and cleared by stop with compareAndSet, so each transition takes effect once.
	 * The search loops, the ping runnable and both UPnP wrappers return early while it is false.
	 */
	private AtomicBoolean running = new AtomicBoolean();
	/**
	 * Cleared when songs start playing and set again on pause, always through
	 * setNotificationsEnabled so the listener hears each change.
	 */
	private boolean notificationsEnabled = true;
	/**
	 * Consecutive UPnP failures seen by invokeUpnpActionWithFallback. It is reset to 0 by start
	 * and by any UPnP success.
	 */
	private AtomicInteger failureCount = new AtomicInteger();
	/**
	 * Gives each missed call or SMS notification its own id by post-incrementing once per
	 * notification.
	 */
	private int nextEventId = 1;
	/**
	 * Registered on the history database in start and removed in releaseResources. It turns
	 * incoming call and SMS events from the history into local notifications.
	 */
	private EventListener historyListener = new EventListener() {
		@Override
		public void onEventAdded(EventRecord event) {
			if (event == null) {
				Clog.w(TAG, "can-not-process-baby-block-event[event is null]");
				return;
			}

			// Maps the stored code back to the enum. Events other than the two handled below pass
			// through the switch with no effect.
			BabyEvent be = BabyEvent.fromIndex(event.getEventCode());
			switch (be) {
			case INCOMING_CALL: {
				String phoneNumber = event.getExt1();
				((MeldariaApplication) getApplicationContext()).callPhone(nextEventId++,
						getString(R.string.missed_call), phoneNumber);
			}
				break;

			case INCOMING_SMS: {
				String attach = event.getExt1();
				if (attach == null) {
					Clog.w(TAG, "can-not-process-incoming-sms-event[atach is null]");
					return;
				}

				// The attachment holds the sender on the first line and the body on the rest. For
				// "Bob\nhi\nthere" this gives from "Bob" and body "hi\nthere\n", because every
				// body line gets a trailing newline. Text with no newline gives an empty body.
				String[] parts = attach.split("\n");
				String from = parts[0];
				StringBuilder sb = new StringBuilder();
				for (int k = 1; k < parts.length; ++k)
					sb.append(parts[k]).append('\n');

				((MeldariaApplication) getApplicationContext()).sendSms(nextEventId++, getString(R.string.missed_sms_from)
						+ " " + from, sb.toString());
			}
				break;
			}
		}
	};
	/**
	 * Kept in an AtomicReference so start can swap in a fresh executor and shut down the old one.
	 * A second instance built in onCreate shares this same reference object with the first.
	 */
	private AtomicReference<ScheduledExecutorService> executor;
	/**
	 * Runs UPnP invocations. It is started in start and stopped in releaseResources, and its
	 * search listener sends a UDN search whenever the processor asks for one.
	 */
	ActionInvocationProcessor upnpController;
	private StatusListener listener;
	/**
	 * Relay channel. It is started when the UPnP link is lost or the network goes away, and
	 * stopped whenever the UPnP path is confirmed.
	 */
	private FrameSink serverConnection;
	/**
	 * True while the UPnP link is known to work. It picks invokeUpnpActionWithFallback over
	 * invokeUpnpAction and makes isInternetAllowed false, so the relay is skipped.
	 */
	private boolean usingWifi;
	/**
	 * Set when the relay channel connects. It is cleared on relay disconnect, when UPnP connects
	 * and at stop.
	 */
	private boolean internetAvailable;
	/**
	 * Cached remote service. While it is null, lookups schedule a search, and
	 * resetBabyBlockService sets it back to null after failures.
	 */
	Service babyBlockService;
	private MediaRenderer mediaRenderer;
	private MediaStreamRedirector videoStreamer;
	/**
	 * Kept so setupRegistry can remove the previous listener before adding a new one, which stops
	 * discovery callbacks from arriving twice.
	 */
	private RegistryListener registryListener;
	private String songUri;
	/**
	 * Last settings received. Replies equal to it are not reapplied.
	 */
	private ServerSettings deviceInfo;
	/**
	 * Last status from a ping. Listeners are notified only when a new status differs from it.
	 */
	private transient StateInfo pingStatus;
	/**
	 * Set to the current time on each relay command, to one minute ahead on a NO_DEST_CH
	 * rejection, and to 0 on connect, reset and stop.
	 */
	private long backoffUntil;
	private long lastWifiTimeMillis;
	/**
	 * Volatile because relay callbacks write it while other threads read it. It becomes true only
	 * when a command actually arrives from the peer, so internetAvailable && connected means the
	 * relay peer is confirmed.
	 */
	private volatile boolean connected;
	private ParentsBlock parentsBlock;
	/**
	 * Found in start through the current activity's fragment manager. It shows "Wifi", "Internet"
	 * or an empty status.
	 */
	private StatusHolder headerFragment;
	/**
	 * Earliest time the next UDN search may be sent. Each search sets it 3 s ahead, and every
	 * search loop waits for it, so searches from concurrent loops stay about 3 s apart.
	 */
	private long nextSearchTime;
	/**
	 * Peer address from onPeerConnected. It is stored as the last connected MAC on the first UPnP
	 * connection and again at stop.
	 */
	private String lastNetworkAddress;
	private boolean notifiedOnce;
	private WifiManager.WifiLock wifiLock;
	private boolean networkAvailable;
	private boolean wifiEnabled;
	private PingTaskScheduler pingTask;
	/**
	 * Discovery loop started by start and onPeerConnected. While the device is missing from the
	 * registry it sends a search and reschedules itself; once the device is present it caches the
	 * service and sets babyBlockFound. It runs no callback, unlike the loop in
	 * findBabyBlockService.
	 */
	final Runnable searchTask = new Runnable() {
		@Override
		public void run() {
			if (!running.get())
				return;

			AndroidUpnpService as = ((MeldariaApplication) getApplicationContext()).getService(AndroidUpnpServiceImpl.class);
			// The UPnP service may not be bound yet, so the loop retries every second until it is.
			if (as == null) {
				schedule(this, 1L, TimeUnit.SECONDS);
				return;
			}

			Device babyBlockDevice = as.getRegistry().getDevice(BabyBlock.BABY_BLOCK_UDN, false);
			if (babyBlockDevice == null) {
				long now = System.currentTimeMillis();
				// Waits out the spacing set by an earlier search. For example, with nextSearchTime
				// 1000 ms ahead, the loop wakes after 1020 ms, and the extra 20 ms makes the check
				// pass on wake-up.
				if (nextSearchTime > now) {
					schedule(this, nextSearchTime - now + 20L, TimeUnit.MILLISECONDS);
					return;
				}

				nextSearchTime = now + TimeUnit.SECONDS.toMillis(3);
				as.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN));
				// Normally about 3010 ms. If the search call itself took past the deadline, delay
				// is 0 or less and the loop runs again at once on the executor.
				long delay = nextSearchTime - System.currentTimeMillis() + 10L;
				if (delay > 0L)
					schedule(this, delay, TimeUnit.MILLISECONDS);
				else
					executeTask(this);

				return;
			}

			babyBlockService = babyBlockDevice.findService(BABY_BLOCK_SERVICE_ID);
			// The task is not rescheduled on this path, so throwing ends the loop.
			if (babyBlockService == null)
				throw new IllegalStateException("remove-baby-block-device is null but baby-block-device not null");

			babyBlockFound = true;
		}
	};
	/**
	 * Registered in start and unregistered in stop. Each connectivity change first recomputes
	 * networkAvailable. With a network present the relay is stopped and its state cleared; without
	 * one the relay is started and the header shows "Internet" only for a confirmed relay peer.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateWifiState();
			if (networkAvailable) {
				serverConnection.stop();
				connected = false;
				backoffUntil = 0L;
			} else {
				serverConnection.start();
				updateHeaderStatus(internetAvailable && connected ? "Internet" : "");
			}

			try {
				// Every connectivity broadcast also tells the listener to play. Listener errors
				// are logged so the receiver returns normally.
				dispatchControl(ControlCode.PLAY);
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
		}
	};

	/**
	 * Stores the event in the local history first, then sends it. The same Calendar is used for
	 * both, so the record and the message carry the same time.
	 */
	public void logBabyEat() {
		EventRecord event = new EventRecord();
		final Calendar now = Calendar.getInstance();
		event.setTime(now.getTime());
		event.setEventCode(BabyEvent.BABY_EAT.ordinal());
		event.setDelta(0f);
		((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(event);
		sendBabyEat(now);
	}

	/**
	 * Shows the pattern the command methods share. findServiceOrRun arranges for this method to
	 * run again once the service is found, the relay carries the message when internet is allowed,
	 * and the UPnP action goes out only if the service is already cached. When the service is
	 * unknown and not usingWifi, the later rerun goes through the relay check again.
	 */
	private void sendBabyEat(final Calendar now) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				sendBabyEat(now);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new BabyEat(now.getTimeInMillis()));

		if (s != null) {
			SetVariableAction sva = new SetVariableAction(s, "BabyEat", "Time", now);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, sva);
			else
				invokeUpnpAction(null, null, sva);
		}
	}

	/**
	 * True only when the UPnP link is not in use and the user's connection type is not WIFI_ONLY.
	 * For example, usingWifi false with any other SyncMode gives true.
	 */
	private boolean isInternetAllowed() {
		return !usingWifi
				&& ((MeldariaApplication) getApplicationContext()).getConnectionType() != SyncMode.WIFI_ONLY;
	}

	/**
	 * With the service cached but usingWifi false, both the relay and UPnP carry the command, so
	 * resultCallback can be reached from either path.
	 */
	public void switchCamera(final ResultCallback resultCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				switchCamera(resultCallback);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(resultCallback, null, new SwitchCamera());

		if (s != null) {
			NamedAction namedAction = new NamedAction(s, "SwitchCamera");
			if (usingWifi)
				invokeUpnpActionWithFallback(resultCallback, null, namedAction);
			else
				invokeUpnpAction(resultCallback, null, namedAction);
		}
	}

	/**
	 * Drops the task, with only a log line, when the executor is missing or shut down. That is
	 * what ends every retry loop after stop shuts the executor.
	 */
	private void schedule(final Runnable runnable, long delay, TimeUnit timeUnit) {
		ScheduledExecutorService exec = executor.get();
		if (exec == null || exec.isShutdown() || exec.isTerminated()) {
			Clog.w(TAG, "can-not-schedule[executor is null or shutdown or terminated]");
			return;
		}

		exec.schedule(runnable, delay, timeUnit);
	}

	/**
	 * Set by searchTask once the device is found and cleared by start before the first search.
	 * onPeerConnected reads it to decide whether to search again.
	 */
	boolean babyBlockFound;

	public void setStatusListener(StatusListener statusListener) {
		this.listener = statusListener;
	}

	/**
	 * The baby's sound is muted while this phone rings or a call is taken.
	 */
	private final CallListener callListener = new CallListener() {
		@Override
		public void onRinging() {
			mediaRenderer.mute();
		}

		@Override
		public void onOffHook() {
			mediaRenderer.mute();
		}
	};

	public CallListener getCallListener() {
		return callListener;
	}

	/**
	 * Builds the local UPnP device that advertises the ParentsBlock service, with the launcher
	 * icon as its icon. Any failure is logged and rethrown as IllegalStateException, so
	 * setupRegistry cannot go on without a device.
	 */
	private LocalDevice createLocalDevice() {
		try {
			UDADeviceType type = ParentsBlock.PARENTS_BLOCK_DEVICE_TYPE;
			ManufacturerDetails manufacturer = new ManufacturerDetails("ru.meldaria");
			ModelDetails model = new ModelDetails("ParentsBlock", "A parents block for baby monitor.", "v1");
			DeviceDetails deviceDetails = new DeviceDetails("Parents Block of Baby Monitor", manufacturer, model);
			AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
			// The binder reads the service description from annotations on ParentsBlock. The
			// manager creates the implementation, which setupRegistry later fetches with
			// getManager().getImplementation().
			org.jupnp.model.meta.LocalService service = binder.read(ParentsBlock.class);
			service.setManager(new DefaultServiceManager<ParentsBlock>(service, ParentsBlock.class));
			DeviceIdentity identity = new DeviceIdentity(ParentsBlock.PARENTS_BLOCK_UDN);
			Drawable icon = ((MeldariaApplication) getApplicationContext()).getResources()
					.getDrawable(R.drawable.ic_launcher);
			// The drawable is painted into a fixed 48×48 ARGB bitmap so the icon matches the size
			// declared in Icon, whatever the drawable's own size.
			Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, 48, 48);
			icon.draw(canvas);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] iconBytes = baos.toByteArray();
			Clog.d(TAG, "load-icon");
			Icon ico = new Icon("image/png", 48, 48, 8, "icon.png", iconBytes);
			return new LocalDevice(identity, type, deviceDetails, ico, service);
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
			throw new IllegalStateException(t);
		}
	}

	@Override
	public void onCreate() {
		// Class-level locking keeps two instances from both registering. If the application
		// already holds an instance, this one only borrows that instance's components and skips
		// super.onCreate and registration.
		synchronized (ParentsBlockService.class) {
			MeldariaApplication app = (MeldariaApplication) getApplicationContext();
			ParentsBlockService prev = app.getService(ParentsBlockService.class);
			if (prev != null) {
				Clog.w(TAG, "already-initialized");
				upnpController = prev.upnpController;
				executor = prev.executor;
				mediaRenderer = prev.mediaRenderer;
				videoStreamer = prev.videoStreamer;
				serverConnection = prev.serverConnection;
				pingTask = prev.pingTask;
				return;
			}

			// Registered before the components are built, so a concurrent onCreate finds this
			// instance and shares with it.
			app.setService(ParentsBlockService.class, this);
			super.onCreate();
			upnpController = new ActionInvocationProcessor((MeldariaApplication) getApplicationContext(),
					new ActionInvocationProcessor.SearchRequestListener() {
						@Override
						public void onSearchRequested() {
							AndroidUpnpService as = ((MeldariaApplication) getApplicationContext())
									.getService(AndroidUpnpServiceImpl.class);
							if (as != null)
								as.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN));
						}
					});
			executor = new AtomicReference<ScheduledExecutorService>();
			mediaRenderer = new MediaRenderer((MeldariaApplication) getApplicationContext());
			videoStreamer = new MediaStreamRedirector((MeldariaApplication) getApplicationContext());
			serverConnection = new FrameSink((MeldariaApplication) getApplicationContext(), new FrameSinkListener() {
				@Override
				public void onCommand(Message2 event) {
					// Any message from the peer proves the relay path works end to end, so
					// connected becomes true before the message is dispatched.
					backoffUntil = System.currentTimeMillis();
					connected = true;
					updateConnectionState();
					new EventDispatcher(event).dispatch();
				}

				@Override
				public void onConnected() {
					// Only the server link is up here. connected stays false until the peer sends
					// a command.
					internetAvailable = true;
					connected = false;
					backoffUntil = 0L;
				}

				@Override
				public void onDisconnected() {
					internetAvailable = false;
					connected = false;
					// While UPnP is in use, a relay drop does not change what is shown.
					if (!usingWifi)
						updateConnectionState();
				}

				@Override
				public void onRejected(byte[] data) {
					String line = new String(data);
					// Only this exact reply is handled. It marks the peer unreachable and sets
					// backoffUntil one minute ahead, and any other rejection is ignored. The bytes
					// are decoded with the platform default charset.
					if ("NO_DEST_CH".equals(line)) {
						backoffUntil = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
						connected = false;
						updateConnectionState();
					}

				}

				@Override
				public void onData(byte[] data) {
					// Video frames are passed on only while the camera tab is shown; otherwise
					// they are dropped.
					if (videoStreamer == null)
						return;

					if (((MeldariaApplication) getApplicationContext()).getParentsBlockState() != Tab.CAMERA)
						return;

					videoStreamer.pushFrame(data);
				}
			});
			// The busy flag is set before each ping and cleared by whichever callback finishes it.
			// When ping2 returns false, no UPnP request is outstanding, so the flag is cleared
			// here instead. A channel-only ping therefore never holds the flag.
			pingTask = new PingTaskScheduler(new Runnable() {
				@Override
				public void run() {
					// Clears the flag when stopped so no stale busy state survives into the next
					// start.
					if (!running.get()) {
						pingTask.markIdle();
						return;
					}

					pingTask.markBusy();
					if (!ping2(new ResultCallback() {
						@Override
						public void onValue(Object value) {
							try {
								handlePingResponse(value);
							} finally {
								pingTask.markIdle();
							}
						}
					}, new InvocationCallback() {
						@Override
						public void onInvocationDone(ActionInvocation actionInvocation) {
							try {
								// A finished invocation counts as a disconnect only when the relay
								// is not connected. pingStatus then falls back to EMPTY, with one
								// notification per change, and the UPnP mode is left.
								if (!internetAvailable) {
									Clog.d(TAG, "PING2: fail");
									if (!StateInfo.EMPTY.equals(pingStatus)) {
										pingStatus = StateInfo.EMPTY;
										notifyPingStatus(pingStatus);
									}

									onBabyBlockDisconnected();
								}
							} finally {
								pingTask.markIdle();
							}
						}
					}))
						pingTask.markIdle();
				}
			});
		}
	}

	/**
	 * Pushes the current link state to the widget, the header and the listener. Any exception,
	 * including one from the listener, is logged, so channel and UPnP callbacks that call this
	 * carry on.
	 */
	private void updateConnectionState() {
		if (listener == null)
			return;

		try {
			// Snapshot of usingWifi, used both for the comparison with the listener and to choose
			// the branch below.
			final boolean wifi = usingWifi;
			if (listener.isRemoteActive() == wifi) {
				// When the listener already agrees with usingWifi, the update is skipped unless
				// the header text is out of date. That means "Wifi" shown without usingWifi,
				// "Internet" shown without a confirmed relay peer, or any other text while some
				// link is up. With no header fragment it is always skipped.
				boolean skip = true;
				if (headerFragment != null) {
					String text = headerFragment.getStatus();
					if (text == null) {
						// Example: no header text, usingWifi false, internetAvailable true gives
						// skip false, so the update proceeds.
						skip = usingWifi || internetAvailable;
						skip = !skip;
					} else if (text.equals("Wifi")) {
						skip = usingWifi;
					} else if (text.equals("Internet")) {
						skip = internetAvailable && connected;
					} else {
						skip = usingWifi || internetAvailable;
						skip = !skip;
					}
				}

				if (skip)
					return;
			}

			MeldariaApplication app = (MeldariaApplication) getApplicationContext();
			// With UPnP in use the widget gets EMPTY and the listener hears onRemoteConnected.
			// Otherwise the widget gets null, the header is cleared and the listener hears
			// onRemoteDisconnected.
			if (wifi) {
				app.getWidget1Updater().onEventAdded(EventRecord.EMPTY);

				if (usingWifi)
					updateHeaderStatus("Wifi");
				else if (internetAvailable && connected)
					updateHeaderStatus("Internet");

				if (listener != null)
					listener.onRemoteConnected();
			} else {
				app.getWidget1Updater().onEventAdded(null);
				updateHeaderStatus("");
				if (listener != null)
					listener.onRemoteDisconnected();
			}
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
	}

	/**
	 * Accepts either a String reply decoded from the relay or an ActionInvocation from UPnP, whose
	 * SongsUris2 output holds the status. It returns false for null or on a parse failure and
	 * notifies listeners only on a change.
	 */
	private boolean handlePingResponse(Object value) {
		if (value == null)
			return false;

		try {
			StateInfo newStatus;
			if (value instanceof String)
				newStatus = StateInfo.parse(String.valueOf(value));
			else
				newStatus = StateInfo.parse(String.valueOf(((ActionInvocation) value).getOutput("SongsUris2").getValue()));

			if (!newStatus.equals(pingStatus)) {
				pingStatus = newStatus;
				notifyPingStatus(pingStatus);
			}
			Clog.d(TAG, "PING2:", newStatus.toString());
			return true;
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		return false;
	}

	/**
	 * Releases resources, then shuts the executor down hard so the retry loops end, and finally
	 * unregisters this instance from the application.
	 */
	@Override
	public void onDestroy() {
		try {
			releaseResources();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}

		if (executor.get() != null && !executor.get().isShutdown())
			executor.get().shutdownNow();

		super.onDestroy();
		((MeldariaApplication) getApplicationContext()).setService(ParentsBlockService.class, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The returned binder has no methods of its own.
		return new Binder();
	}

	/**
	 * Called through the ParentsDevice interface with a serialized record, which is parsed and
	 * stored in the history. A bad record is logged as a warning and dropped.
	 */
	@Override
	public void addLogRecord2(String event) {
		try {
			EventRecord record = EventRecord.parse(event);
			MeldariaApplication app = (MeldariaApplication) getApplicationContext();
			HistoryDatabase history = app.getHistoryDatabase();
			history.addEvent(record);
		} catch (Throwable t) {
			Clog.w(TAG, t);
		}
	}

	/**
	 * Runs on the executor because it sleeps between pulses. vibrate returns at once, so the
	 * pulses start at 0, 300 and 600 ms. An interrupt from shutdownNow skips the remaining pulses,
	 * and nothing happens when the executor is not running.
	 */
	public void vibrateAlert() {
		if (!isVibrationEnabled())
			return;

		executeTask(new Runnable() {
			@Override
			public void run() {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				try {
					vibrator.vibrate(50L);

					Thread.sleep(300L);

					vibrator.vibrate(50L);

					Thread.sleep(300L);

					vibrator.vibrate(100L);
				} catch (InterruptedException e) {
					Clog.i(TAG, e);
				}
			}
		});
	}

	private void executeTask(final Runnable runnable) {
		ScheduledExecutorService exec = executor.get();
		if (exec == null || exec.isShutdown() || exec.isTerminated()) {
			Clog.w(TAG, "can-not-execute[executor is null or shutdown or terminated]");
			return;
		}

		exec.execute(runnable);
	}

	/**
	 * Same guard as executeTask. The Future from submit is discarded.
	 */
	private void submitTask(final Runnable runnable) {
		ScheduledExecutorService exec = executor.get();
		if (exec == null || exec.isTerminated() || exec.isShutdown()) {
			Clog.w(TAG, "can-not-submit-task[executor is null or terminated or shutdown]");
			return;
		}

		exec.submit(runnable);
	}

	/**
	 * Two pulses, starting at 0 and 500 ms.
	 */
	public void vibrateSignal() {
		if (!isVibrationEnabled())
			return;

		executeTask(new Runnable() {
			@Override
			public void run() {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				try {
					vibrator.vibrate(100L);

					Thread.sleep(500L);

					vibrator.vibrate(50L);
				} catch (InterruptedException e) {
					Clog.i(TAG, e);
				}
			}
		});
	}

	public void vibrateTap() {
		if (!isVibrationEnabled())
			return;

		executeTask(new Runnable() {
			@Override
			public void run() {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50L);
			}
		});
	}

	/**
	 * Reads the saved vibration setting, which is on when nothing has been saved.
	 */
	private boolean isVibrationEnabled() {
		return ((MeldariaApplication) getApplicationContext()).loadBoolean("$notification-settings-vibration-enabled$",
				true);
	}

	/**
	 * Only a false-to-true change of running proceeds. The steps are: a fresh executor, the wake
	 * and Wi-Fi locks, the UPnP controller, registry setup with discovery and the ping loop, the
	 * header lookup, the history listener, the connectivity receiver and Wi-Fi direct. It returns
	 * true once running is set, even if a later step threw.
	 */
	@Override
	public synchronized boolean start() {
		if (!running.compareAndSet(false, true))
			return false;

		failureCount.set(0);
		lastWifiTimeMillis = 0L;
		synchronized (ParentsBlockService.class) {
			try {
				// Replaces any executor left from an earlier run and shuts that one down at once.
				ScheduledExecutorService s = executor.getAndSet(createExecutor("parents-block-cmds-runner"));
				if (s != null)
					s.shutdownNow();

				((MeldariaApplication) getApplicationContext()).acquireWakeLock();
				wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
						"parents-block-service-lock");
				wifiLock.acquire();
				upnpController.start();
				AndroidUpnpServiceImpl up = ((MeldariaApplication) getApplicationContext())
						.getService(AndroidUpnpServiceImpl.class);
				// If the UPnP service is not bound yet, the same registry setup, search, start and
				// ping steps run from its listener when the service appears.
				if (up == null) {
					((MeldariaApplication) getApplicationContext()).addServiceListener(AndroidUpnpServiceImpl.class,
							new Callbacks.ServiceListener() {
								@Override
								public void onService(LocalService localService) {
									AndroidUpnpServiceImpl s = (AndroidUpnpServiceImpl) localService;
									setupRegistry(s);
									babyBlockFound = false;
									// The first search pass runs on the calling thread. Later
									// passes run on the executor.
									searchTask.run();
									s.start();
									startPing2Task();
								}
							});
				} else {
					setupRegistry(up);
					babyBlockFound = false;
					searchTask.run();
					up.start();
					startPing2Task();
				}
				// Assumes the current activity is a FragmentActivity whose main_header fragment is
				// a MainHeaderFragment.
				headerFragment = (MainHeaderFragment) ((FragmentActivity) ((MeldariaApplication) getApplicationContext())
						.getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.main_header);
				HistoryDatabase history = ((MeldariaApplication) getApplicationContext()).getHistoryDatabase();
				if (history == null)
					Clog.w(TAG, "can-not-init-missed-call-and-sms-notifier[history-database is null]");
				else
					history.addListener(historyListener);

				IntentFilter cf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				((MeldariaApplication) getApplicationContext()).registerReceiver(connectivityReceiver, cf);
				updateWifiState();
				((MeldariaApplication) getApplicationContext()).scheduleWifiDirectCheck(this);
				if (((MeldariaApplication) getApplicationContext()).isUseWifiDirect())
					((MeldariaApplication) getApplicationContext()).startWifiDirect(this);
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
			return true;
		}
	}

	/**
	 * Only a true-to-false change of running proceeds. Each teardown step sits in its own try
	 * block so one failure does not block the rest. The link flags are cleared before
	 * updateConnectionState, so the UI takes the disconnected branch unless it already shows that
	 * state.
	 */
	@Override
	public synchronized boolean stop() {
		Clog.d(TAG, FormatUtils.currentStackTrace());

		if (!running.compareAndSet(true, false))
			return false;

		((MeldariaApplication) getApplicationContext()).schedulePendingUpnpStop();
		// Listeners get the empty status before the link is torn down.
		notifyPingStatus(StateInfo.EMPTY);
		try {
			serverConnection.stop();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		usingWifi = false;
		internetAvailable = false;
		backoffUntil = 0L;
		connected = false;
		updateConnectionState();
		try {
			releaseResources();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			((MeldariaApplication) getApplicationContext()).unregisterReceiver(connectivityReceiver);
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			((MeldariaApplication) getApplicationContext()).saveLong("$start-baby-sleep-time$", 0L);
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			((MeldariaApplication) getApplicationContext()).cancelWifiDirectCheck();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			((MeldariaApplication) getApplicationContext()).stopWifiDirect();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			ScheduledExecutorService s = executor.get();
			if (s != null)
				s.shutdownNow();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		// Records the peer address only if a UPnP connection happened during this run.
		if (notifiedOnce && lastNetworkAddress != null)
			((MeldariaApplication) getApplicationContext()).setLastConnectedMac(lastNetworkAddress);
		return true;
	}

	/**
	 * Shared by stop and onDestroy, so it can run twice. Each step is guarded, and the Wi-Fi lock
	 * is set to null after release so a second pass skips it.
	 */
	private void releaseResources() {
		try {
			Clog.d(TAG, "stop-ping2-task");
			if (pingTask == null)
				Clog.w(TAG, "can-not-stop-ping-task[ping-task-entry is null]");
			else
				pingTask.stop();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			upnpController.stop();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}

		try {
			((MeldariaApplication) getApplicationContext()).schedulePendingUpnpStop();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}

		try {
			((MeldariaApplication) getApplicationContext()).releaseWakeLock();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}

		try {
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}

		try {
			if (mediaRenderer != null)
				mediaRenderer.release();

			if (videoStreamer != null)
				videoStreamer.release();

			FileShareServer p = playlist.get();
			if (p != null)
				p.stop();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
		try {
			HistoryDatabase history = ((MeldariaApplication) getApplicationContext()).getHistoryDatabase();
			if (history == null)
				Clog.w(TAG, "can-not-release-missed-call-and-sms-notifier[history-database is null]");
			else
				history.removeListener(historyListener);
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
	}

	@Override
	public boolean isStarted() {
		return running.get();
	}

	public void setLightEnabled(final boolean enabled) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				setLightEnabled(enabled);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new SetEnableLight(enabled));

		if (s != null) {
			SetVariableAction sva = new SetVariableAction(s, "SetEnableLight", "NewEnableLightValue", enabled);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, sva);
			else
				invokeUpnpAction(null, null, sva);
		}
	}

	public void playCamera(final int cameraId, final String networkAddress) {
		// An empty or null address is rejected before any lookup or send takes place.
		if (networkAddress == null || networkAddress.isEmpty())
			throw new IllegalStateException();

		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				playCamera(cameraId, networkAddress);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new PlayCamera(cameraId, networkAddress));

		if (s != null) {
			PlayCameraAction pca = new PlayCameraAction(s, cameraId, networkAddress);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, pca);
			else
				invokeUpnpAction(null, null, pca);
		}
	}

	public void stopCamera(final int cameraId) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				stopCamera(cameraId);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new StopCamera(cameraId));

		if (s != null) {
			StopCameraAction sca = new StopCameraAction(s, cameraId);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, sca);
			else
				invokeUpnpAction(null, null, sca);
		}
	}

	public void listenMic(final int micId, final String networkAddress) {
		if (networkAddress == null || networkAddress.isEmpty())
			throw new IllegalStateException();

		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				listenMic(micId, networkAddress);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new ListenMic(micId, networkAddress));

		if (s != null) {
			ListenMicAction lma = new ListenMicAction(s, micId, networkAddress);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, lma);
			else
				invokeUpnpAction(null, null, lma);
		}
	}

	public void muteMic(final int micId) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				muteMic(micId);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new MuteMic(micId));

		if (s != null) {
			MuteMicAction mma = new MuteMicAction(s, micId);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, mma);
			else
				invokeUpnpAction(null, null, mma);
		}
	}

	/**
	 * Goes over UPnP only, with no relay message. Without a cached service the callback hears null
	 * at once, and the retry later reruns this method with no callback. The one FileShareServer is
	 * reused with the new files, and if it fails to start no action is sent.
	 */
	public void sendSongFiles(final File[] files, final RepeatMode repeatMode, final InvocationCallback invocationCallback) {
		Service s = findBabyBlockService(new Runnable() {
			@Override
			public void run() {
				sendSongFiles(files, repeatMode, null);
			}
		});
		if (s == null) {
			if (invocationCallback != null)
				invocationCallback.onInvocationDone(null);

			return;
		}

		FileShareServer p = playlist.get();
		if (p == null) {
			p = new FileShareServer();
			playlist.set(p);
		}
		p.setFiles(files);
		try {
			p.start();
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
			return;
		}
		final String uri = p.getUri();
		// Calls the processor directly rather than the wrappers, so failureCount and the
		// connection state are left untouched. On success notifications are turned off and the
		// share URI becomes the current song URI.
		upnpController.invokeAsync(new ListenSongsAction(s, uri, repeatMode), new ResultCallback() {
			@Override
			public void onValue(Object value) {
				setNotificationsEnabled(false);
				setSongUri(uri);
			}
		}, invocationCallback);
	}

	public void playSongUris(final String[] uris, final RepeatMode repeatMode, final ResultCallback resultCallback,
			final InvocationCallback invocationCallback) {
		// Joins the URIs with newlines, with no trailing one. For example, {"a","b","c"} gives
		// "a\nb\nc" and an empty array gives "".
		StringBuilder sb = new StringBuilder();
		int k = uris.length;
		for (String uri : uris) {
			sb.append(uri);
			--k;
			if (k > 0)
				sb.append('\n');
		}
		final String uris0 = sb.toString();

		// Wraps the caller's callback so any success turns notifications off and records the
		// joined URIs first.
		ResultCallback rc2 = new ResultCallback() {
			@Override
			public void onValue(Object value) {
				setNotificationsEnabled(false);
				setSongUri(uris0);
				if (resultCallback != null)
					resultCallback.onValue(value);
			}
		};

		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				playSongUris(uris, repeatMode, null, null);
			}
		}, invocationCallback);

		if (isInternetAllowed())
			sendThroughChannel(rc2, invocationCallback, new ListenSongs(uris0, repeatMode.ordinal()));

		if (s == null) {
			// With usingWifi set, findServiceOrRun has already reported the error, so this branch
			// stays empty to avoid a second report.
			if (usingWifi) {
			} else if (invocationCallback != null)
				invocationCallback.onInvocationDone(null);
		} else {
			ListenSongsAction lsa = new ListenSongsAction(s, uris0, repeatMode);
			if (usingWifi)
				invokeUpnpActionWithFallback(rc2, invocationCallback, lsa);
			else
				invokeUpnpAction(rc2, invocationCallback, lsa);
		}
	}

	/**
	 * Stores the sleep-start event locally, then sends it with the same timestamp.
	 */
	public void startBabySleep() {
		EventRecord event = new EventRecord();
		final Calendar now = Calendar.getInstance();
		event.setTime(now.getTime());
		event.setEventCode(BabyEvent.START_BABY_SLEEP.ordinal());
		event.setDelta(0f);
		((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(event);
		sendStartBabySleep(now);
	}

	/**
	 * Same dispatch as sendBabyEat, with the time sent as the Time input of StartBabySleep.
	 */
	private void sendStartBabySleep(final Calendar now) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				sendStartBabySleep(now);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new StartBabySleep(now.getTimeInMillis()));

		if (s != null) {
			SetVariableAction sva = new SetVariableAction(s, "StartBabySleep", "Time", now);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, sva);
			else
				invokeUpnpAction(null, null, sva);
		}
	}

	/**
	 * Stores the sleep-end event locally, then sends it with the same timestamp.
	 */
	public void endBabySleep() {
		EventRecord event = new EventRecord();
		final Calendar now = Calendar.getInstance();
		event.setTime(now.getTime());
		event.setEventCode(BabyEvent.END_BABY_SLEEP.ordinal());
		event.setDelta(0f);
		((MeldariaApplication) getApplicationContext()).getHistoryDatabase().addEvent(event);
		sendEndBabySleep(now);
	}

	private void sendEndBabySleep(final Calendar now) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				sendEndBabySleep(now);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new EndBabySleep(now.getTimeInMillis()));

		if (s != null) {
			SetVariableAction sva = new SetVariableAction(s, "EndBabySleep", "Time", now);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, sva);
			else
				invokeUpnpAction(null, null, sva);
		}
	}

	/**
	 * The wrapper turns notifications back on when the pause succeeds. The local file server is
	 * paused whenever the UPnP action is issued, before its result is known.
	 */
	public void pauseSong(final ResultCallback resultCallback, final InvocationCallback invocationCallback) {
		ResultCallback rc2 = new ResultCallback() {
			@Override
			public void onValue(Object value) {
				setNotificationsEnabled(true);
				if (resultCallback != null)
					resultCallback.onValue(value);
			}
		};
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				pauseSong(null, null);
			}
		}, invocationCallback);

		if (isInternetAllowed())
			sendThroughChannel(rc2, invocationCallback, new PauseSong());

		if (s == null) {
			if (usingWifi) {
			} else if (invocationCallback != null)
				invocationCallback.onInvocationDone(null);
		} else {
			NamedAction namedAction = new NamedAction(s, "PauseSong");
			if (usingWifi)
				invokeUpnpActionWithFallback(rc2, invocationCallback, namedAction);
			else
				invokeUpnpAction(rc2, invocationCallback, namedAction);

			FileShareServer p = playlist.get();
			if (p != null)
				p.pause();
		}
	}

	/**
	 * Mirror of pauseSong: a success turns notifications off again.
	 */
	public void resumeSong(final ResultCallback resultCallback, final InvocationCallback errorCallback) {
		ResultCallback rc2 = new ResultCallback() {
			@Override
			public void onValue(Object value) {
				setNotificationsEnabled(false);
				if (resultCallback != null)
					resultCallback.onValue(value);
			}
		};

		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				resumeSong(null, null);
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(rc2, errorCallback, new ResumeSong());

		if (s == null) {
			if (usingWifi) {
			} else if (errorCallback != null)
				errorCallback.onInvocationDone(null);
		} else {
			NamedAction a = new NamedAction(s, "ResumeSong");
			if (usingWifi)
				invokeUpnpActionWithFallback(rc2, errorCallback, a);
			else
				invokeUpnpAction(rc2, errorCallback, a);

			// The local file server paused by pauseSong sends on.
			FileShareServer p = playlist.get();
			if (p != null)
				p.resume();
		}
	}

	/**
	 * Called when discovery reports the device and after each success in invokeUpnpAction. It
	 * switches to UPnP mode: the relay stops, usingWifi is set, device settings are requested, one
	 * ping goes out and the UI is refreshed. The peer address is stored as the last MAC only on
	 * the first connection.
	 */
	protected void onBabyBlockConnected() {
		serverConnection.stop();
		usingWifi = true;
		internetAvailable = false;
		requestDeviceInfo();
		// Extra ping with no callbacks, so its reply does not update pingStatus.
		ping2(null, null);
		updateConnectionState();

		if (!notifiedOnce && lastNetworkAddress != null)
			((MeldariaApplication) getApplicationContext()).setLastConnectedMac(lastNetworkAddress);

		notifiedOnce = true;
	}

	/**
	 * Asks the device for its settings. When this phone has a registered id it uses
	 * RequestDeviceInfo2 with that id; otherwise it uses RequestDeviceInfo3 with four identity
	 * numbers. If either fails, it falls back to the plain RequestDeviceInfo action with the same
	 * reply handler.
	 */
	public void requestDeviceInfo() {
		try {
			final ResultCallback infoCallback = new ResultCallback() {
				@Override
				public void onValue(Object value) {
					if (value == null)
						return;

					try {
						ServerSettings ds;
						if (value instanceof String)
							ds = ServerSettings.parse(String.valueOf(value));
						else
							ds = ServerSettings.parse(String.valueOf(((ActionInvocation) value).getOutput("DeviceInfo").getValue()));
						// Settings are applied only when they differ from the last ones received,
						// but the device id is stored on every reply. The four identity strings are
						// saved only when the device id is 0.
						if (!ds.equals(deviceInfo)) {
							deviceInfo = ds;
							applyDeviceInfo(deviceInfo);
						}

						long deviceId = ds.getDeviceId();
						((MeldariaApplication) getApplicationContext()).setLastConnectedDeviceId(deviceId);
						if (deviceId == 0L) {
							((MeldariaApplication) getApplicationContext()).saveString(
									"$last-connected-identity0-key$", ds.getIdentity0());
							((MeldariaApplication) getApplicationContext()).saveString(
									"$last-connected-identity1-key$", ds.getIdentity1());
							((MeldariaApplication) getApplicationContext()).saveString(
									"$last-connected-identity2-key$", ds.getIdentity2());
							((MeldariaApplication) getApplicationContext()).saveString(
									"$last-connected-identity3-key$", ds.getIdentity3());
						}
					} catch (Throwable t) {
						Clog.wtf(TAG, t);
					}
				}
			};

			long id = ((MeldariaApplication) getApplicationContext()).getRegisteredDeviceId();
			// The empty runnable means an unknown service only starts a search. This request is
			// not repeated once the service is found.
			final Service s = findBabyBlockService(new Runnable() {
				@Override
				public void run() {
				}
			});

			if (s == null)
				return;

			if (id != 0L) {
				upnpController.invokeAsync(new RequestDeviceInfo2Action(s, id), infoCallback, new InvocationCallback() {
					@Override
					public void onInvocationDone(ActionInvocation actionInvocation) {
						upnpController.invokeAsync(new NamedAction(s, "RequestDeviceInfo"), infoCallback, null);
					}
				});
			} else {
				int[] pieces = DeviceUtils.getIdentity((MeldariaApplication) getApplicationContext());
				upnpController.invokeAsync(new RequestDeviceInfo3Action(s, pieces), infoCallback, new InvocationCallback() {
					@Override
					public void onInvocationDone(ActionInvocation actionInvocation) {
						upnpController.invokeAsync(new NamedAction(s, "RequestDeviceInfo"), infoCallback, null);
					}
				});
			}
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
	}

	/**
	 * Sends the four identity numbers in base 36; for example, 35 becomes "z" and 36 becomes "10".
	 * The array needs at least four entries.
	 */
	@SuppressWarnings("unused")
	final class RequestDeviceInfo3Action extends ActionInvocation {
		RequestDeviceInfo3Action(Service service, int[] pieces) {
			super(service.getAction("RequestDeviceInfo3"));

			try {
				setInput("Identity0", Integer.toString(pieces[0], 36));
				setInput("Identity1", Integer.toString(pieces[1], 36));
				setInput("Identity2", Integer.toString(pieces[2], 36));
				setInput("Identity3", Integer.toString(pieces[3], 36));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}

	}

	/**
	 * Sends the registered id in base 36; for example, 1295 becomes "zz".
	 */
	@SuppressWarnings("unused")
	final class RequestDeviceInfo2Action extends ActionInvocation {
		RequestDeviceInfo2Action(Service service, long id) {
			super(service.getAction("RequestDeviceInfo2"));

			try {
				setInput("ParentDeviceId", Long.toString(id, 36));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}

	}

	/**
	 * Leaves UPnP mode and restarts the relay. The UI is refreshed only when the relay peer is not
	 * confirmed.
	 */
	protected void onBabyBlockDisconnected() {
		serverConnection.start();
		usingWifi = false;
		if (!internetAvailable || !connected)
			updateConnectionState();
	}

	/**
	 * Listener exceptions are logged so ping callbacks finish and release the busy flag.
	 */
	private void notifyPingStatus(StateInfo status) {
		if (listener != null)
			try {
				listener.onPingStatusChanged(status);
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
	}

	/**
	 * Stores each field of the received settings under its preference key, then marks a restore as
	 * pending.
	 */
	protected void applyDeviceInfo(ServerSettings settings) {
		if (settings == null) {
			Clog.w(TAG, "can-not-on-device-info-changed[device-info is null]");
		}

		((MeldariaApplication) getApplicationContext()).saveInt(
				"$baby-block-device-number-of-cameras$",
				settings.getNumberOfCameras());

		((MeldariaApplication) getApplicationContext()).saveInt(
				"$camera-for-motion-detection$",
				settings.getCameraForMotionDetection());

		((MeldariaApplication) getApplicationContext()).saveBoolean(
				"$video-data-processor-debug-mode$",
				settings.isDebugMode());

		((MeldariaApplication) getApplicationContext()).saveBoolean(
				"$always-be-keep-screen-on$",
				settings.isKeepScreenOn());

		((MeldariaApplication) getApplicationContext()).saveString(
				"$settings-activity-alert-phone-number$", settings.getAlertPhoneNumber());

		((MeldariaApplication) getApplicationContext()).saveInt(
				"$cry-detector-sensitivity-delta$",
				settings.getCrySensitivityDelta());

		((MeldariaApplication) getApplicationContext()).saveInt(
				"$motion-detector-sensitivity-delta$",
				settings.getMotionSensitivityDelta());

		((MeldariaApplication) getApplicationContext()).markRestorePending();
	}

	public synchronized MediaRenderer getMediaRenderer() {
		return mediaRenderer;
	}

	public synchronized MediaStreamRedirector getVideoStreamer() {
		return videoStreamer;
	}

	public FileShareServer getPlaylist() {
		return playlist.get();
	}

	/**
	 * Returns the cached service at once, which may be null. When it is null it schedules, after 1
	 * s, a loop that stops once not running or without a network, waits for the UPnP service,
	 * respects nextSearchTime and searches every 3 s until the device appears. It then caches the
	 * service and runs callback once on the executor. Each call made while the cache is empty
	 * schedules its own loop.
	 */
	private Service findBabyBlockService(final Runnable callback) {
		Service service = babyBlockService;
		if (service == null) {
			schedule(new Runnable() {
				@Override
				public void run() {
					// Unlike searchTask, this loop also stops when no network is available.
					if (!running.get() || !networkAvailable)
						return;

					AndroidUpnpService as = ((MeldariaApplication) getApplicationContext())
							.getService(AndroidUpnpServiceImpl.class);
					if (as == null) {
						schedule(this, 1L, TimeUnit.SECONDS);
						return;
					}

					long now = System.currentTimeMillis();
					if (nextSearchTime > now) {
						schedule(this, nextSearchTime - now + 20L, TimeUnit.MILLISECONDS);
						return;
					}

					Device babyBlockDevice = as.getRegistry().getDevice(BabyBlock.BABY_BLOCK_UDN, false);
					if (babyBlockDevice == null) {
						nextSearchTime = now + TimeUnit.SECONDS.toMillis(3);
						as.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN));
						long delay = nextSearchTime - System.currentTimeMillis() + 10L;
						if (delay > 0L)
							schedule(this, delay, TimeUnit.MILLISECONDS);
						else
							submitTask(this);
					} else {
						babyBlockService = babyBlockDevice.findService(BABY_BLOCK_SERVICE_ID);
						if (babyBlockService == null)
							throw new IllegalStateException("remove-baby-block-service is null but baby-block-device not null");

						callback.run();
					}
				}
			}, 1L, TimeUnit.SECONDS);
		}
		return service;
	}

	/**
	 * Forgets the discovered baby block device and starts a new search for it.
	 */
	private void resetBabyBlockService() {
		// Does nothing when no service is cached, so repeated failures do not trigger repeated
		// searches. Removing the registry entry makes later lookups search afresh. The video
		// stream is released only when not usingWifi.
		if (babyBlockService == null)
			return;

		AndroidUpnpService as = ((MeldariaApplication) getApplicationContext())
				.getService(AndroidUpnpServiceImpl.class);
		if (as == null)
			return;

		as.getRegistry().removeDevice(BabyBlock.BABY_BLOCK_UDN);
		// Pushes nextSearchTime 3 s ahead so running loops do not send another search right away.
		nextSearchTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3);
		as.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN));
		if (videoStreamer != null && !usingWifi)
			videoStreamer.release();

		babyBlockService = null;
	}

	/**
	 * Handles messages that arrive from the relay. AddLogRecord is stored through the ParentsBlock
	 * implementation, and Ping2 is answered over the relay with that implementation's status.
	 * Other actions are ignored, and everything is dropped until setupRegistry has set
	 * parentsBlock.
	 */
	private final class EventDispatcher {
		private final Message2 event;

		public EventDispatcher(Message2 event) {
			this.event = event;
		}

		public void dispatch() {
			if (parentsBlock == null)
				return;

			if ("AddLogRecord".equals(event.getAction())) {
				parentsBlock.addLogRecord(((AddLogRecord) event).getRecord());
			}
			if ("Ping2".equals(event.getAction())) {
				if (parentsBlock != null)
					serverConnection.send(new InvocationResponse(event, parentsBlock.ping2()));
				else
					serverConnection.send(new InvocationResponse(event, StateInfo.encode(StateInfo.EMPTY)));
			}
		}
	}

	/**
	 * The repeat mode travels as its ordinal on both paths.
	 */
	public void setRepeatMode(final RepeatMode repeatMode) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
				setRepeatMode(repeatMode);
			}
		}, null);

		if (isInternetAllowed())
			sendThroughChannel(null, null, new SongRepeatMode(repeatMode.ordinal()));

		if (s != null) {
			SongRepeatModeAction srma = new SongRepeatModeAction(s, repeatMode);
			if (usingWifi)
				invokeUpnpActionWithFallback(null, null, srma);
			else
				invokeUpnpAction(null, null, srma);
		}
	}

	/**
	 * Returns true only when a UPnP ping was issued; a relay-only ping or a caught exception gives
	 * false. The empty runnable means an unknown service only starts a search.
	 */
	public boolean ping2(final ResultCallback resultCallback, final InvocationCallback invocationCallback) {
		try {
			Service s = findServiceOrRun(new Runnable() {
				@Override
				public void run() {
				}
			}, invocationCallback);

			if (isInternetAllowed())
				sendThroughChannel(resultCallback, invocationCallback, new Ping());

			if (s == null) {
				if (usingWifi) {
				} else if (invocationCallback != null)
					invocationCallback.onInvocationDone(null);
			} else {
				NamedAction action = new NamedAction(s, "Ping2");
				if (usingWifi)
					invokeUpnpActionWithFallback(resultCallback, invocationCallback, action);
				else
					invokeUpnpAction(resultCallback, invocationCallback, action);

				return true;
			}

			return false;
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
			return false;
		}
	}

	/**
	 * Does nothing before start and starts the relay on first use. A reply is decoded by the
	 * message itself and passed to callback. The channel's done signal goes to errorCallback with
	 * a null invocation.
	 */
	private void sendThroughChannel(final ResultCallback callback, final InvocationCallback errorCallback,
			final Message2 message) {
		if (!isStarted())
			return;

		if (!serverConnection.isStarted())
			serverConnection.start();

		serverConnection.send(message, new DataCallback() {
			@Override
			public void onData(byte[] data) {
				if (callback != null)
					callback.onValue(message.decode(data));
			}
		}, new DoneCallback() {
			@Override
			public void onDone() {
				if (errorCallback != null)
					errorCallback.onInvocationDone(null);
			}
		});
	}

	/**
	 * Used when not usingWifi. Every success switches into UPnP mode through onBabyBlockConnected.
	 */
	private void invokeUpnpAction(final ResultCallback callback, final InvocationCallback errorCallback,
			final ActionInvocation invocation) {
		if (!isStarted())
			return;

		upnpController.invoke(invocation, new ResultCallback() {
			@Override
			public void onValue(Object value) {
				failureCount.set(0);
				onBabyBlockConnected();

				if (callback != null)
					callback.onValue(value);
			}
		}, new InvocationCallback() {
			@Override
			public void onInvocationDone(ActionInvocation actionInvocation) {
				// A failure drops the cached service, which starts a new search. The caller hears
				// of the failure only when the relay peer is not confirmed.
				resetBabyBlockService();
				if (!internetAvailable || !connected)
					if (errorCallback != null)
						errorCallback.onInvocationDone(actionInvocation);
			}
		});
	}

	/**
	 * Used when usingWifi is set. A success keeps UPnP mode, stops the relay if it is running,
	 * refreshes the header and stamps lastWifiTimeMillis. The caller's error callback is always forwarded
	 * on failure.
	 */
	private void invokeUpnpActionWithFallback(final ResultCallback callback, final InvocationCallback errorCallback,
			final ActionInvocation invocation) {
		if (!isStarted())
			return;

		upnpController.invoke(invocation, new ResultCallback() {
			@Override
			public void onValue(Object value) {
				failureCount.set(0);
				final long now = System.currentTimeMillis();
				usingWifi = true;
				if (serverConnection.isStarted())
					serverConnection.stop();
				updateConnectionState();
				lastWifiTimeMillis = now;

				if (callback != null)
					callback.onValue(value);
			}
		}, new InvocationCallback() {
			@Override
			public void onInvocationDone(ActionInvocation actionInvocation) {
				// Failures one and two are only passed on. The third makes the count 3, which is
				// above 2, so the service is reset and UPnP mode is left. The count keeps rising
				// until a success resets it, so every later failure also resets.
				if (failureCount.incrementAndGet() > 2) {
					resetBabyBlockService();
					onBabyBlockDisconnected();
				}

				if (errorCallback != null)
					errorCallback.onInvocationDone(actionInvocation);
			}
		});
	}

	/**
	 * Called once the registry is set up, from start or from the UPnP service listener.
	 */
	void startPing2Task() {
		Clog.d(TAG, "start-ping2-task");
		if (pingTask == null)
			Clog.w(TAG, "can-not-stop-ping-task[ping-task-entry is null]");
		else
			pingTask.start();
	}

	public void setCameraForMotionDetection(final int cameraId, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetCameraForMotionDetection(cameraId));

		// errorCallback must be non-null here when the service is unknown and not usingWifi.
		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetCameraForMotionDetectionAction sva = new SetCameraForMotionDetectionAction(s, cameraId);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	final class SetCameraForMotionDetectionAction extends ActionInvocation {
		SetCameraForMotionDetectionAction(Service service, int cameraId) {
			super(service.getAction("SetCameraForMotionDetection"));

			try {
				setInput("CameraForMotionDetection", new UnsignedIntegerFourBytes(cameraId));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);

				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	/**
	 * Same three-way dispatch as setCameraForMotionDetection, with the flag sent as the DebugMode
	 * input.
	 */
	public void setDebugModeMotionDetection(final boolean enabled, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetDebugModeMotionDetection(enabled));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetDebugModeMotionDetection", "DebugMode", enabled);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the number sent as the AlertPhoneNumber input.
	 */
	public void setAlertPhoneNumber(final String alertPhoneNumber, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetAlertPhoneNumber(alertPhoneNumber));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetAlertPhoneNumber", "AlertPhoneNumber", alertPhoneNumber);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the delta sent over the relay and as a UPnP input.
	 */
	public void setCryDetectorSensitivityDelta(final int delta, final ResultCallback callback, final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetCryDetectorSensitivityDelta(delta));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetCryDetectorSensitivityDelta", "CryDetectorSensitivityDelta", delta);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the noise delta sent over the relay and as a UPnP input.
	 */
	public void setNoiseDetectorSensitivityDelta(final int delta, final ResultCallback callback, final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetNoiseDetectorSensitivityDelta(delta));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetNoiseDetectorSensitivityDelta", "NoiseDetectorSensitivityDelta", delta);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	/**
	 * The listener is told on every call, even when the value does not change.
	 */
	public void setNotificationsEnabled(boolean isOn) {
		notificationsEnabled = isOn;
		if (listener != null) {
			if (isOn)
				listener.onEnabled();
			else
				listener.onDisabled();
		}
	}

	/**
	 * Joins absolute paths with ", "; for example, two files give "/a/x.mp3, /a/y.mp3". A null
	 * array gives "".
	 */
	public static String joinPaths(File[] files) {
		String paths;
		if (files == null) {
			paths = "";
		} else {
			StringBuilder sb = new StringBuilder();
			if (files != null)
				for (int k = 0; k < files.length; ++k) {
					sb.append(files[k].getAbsolutePath());
					if (k < files.length - 1)
						sb.append(',').append(' ');
				}
			paths = sb.toString();
		}
		return paths;
	}

	/**
	 * Without a service or a playlist server, it returns the URI of the bundled raw resource.
	 */
	public static String getSongsUri(MeldariaApplication application, ParentsBlockService service) {
		FileShareServer p;
		if (service != null)
			p = service.getPlaylist();
		else
			p = null;

		return p != null ? joinPaths(p.getFiles())
				: "android.resource://" + application.getPackageName() + "/raw/twinkle_twinkle_little_star";
	}

	public String getSongUri() {
		return songUri;
	}

	public void setSongUri(String uri) {
		songUri = uri;
	}

	/**
	 * Same dispatch as the other setters, with the flag sent as the AlwaysBeKeepScreenOn input.
	 */
	public void setAlwaysBeKeepScreenOn(final boolean enabled, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetAlwaysBeKeepScreenOn(enabled));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetAlwaysBeKeepScreenOn", "AlwaysBeKeepScreenOn", enabled);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the type sent as the ConnectionType input.
	 */
	public void setConnectionType(final int connectionType, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetConnectionType(connectionType));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetConnectionType", "ConnectionType", connectionType);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the flag sent as the RecordVideo input.
	 */
	public void setRecordVideo(final boolean enabled, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetRecordVideo(enabled));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetRecordVideo", "RecordVideo", enabled);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, with the delta sent as the MotionDetectorSensitivityDelta input.
	 */
	public void setMotionDetectorSensitivityDelta(final int delta, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetMotionDetectorSensitivityDelta(delta));

		if (s == null) {
			if (usingWifi) {
			} else {
				errorCallback.onInvocationDone(null);
			}
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetMotionDetectorSensitivityDelta", "MotionDetectorSensitivityDelta", delta);
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	/**
	 * Same dispatch, but here a null errorCallback is allowed. The mode is sent by its key on both
	 * paths.
	 */
	public void setVideoMode(final VideoModeType videoMode, final ResultCallback callback,
			final InvocationCallback errorCallback) {
		Service s = findServiceOrRun(new Runnable() {
			@Override
			public void run() {
			}
		}, errorCallback);

		if (isInternetAllowed())
			sendThroughChannel(callback, errorCallback, new SetVideoMode(videoMode.getKey()));

		if (s == null) {
			if (usingWifi) {
			} else if (errorCallback != null)
				errorCallback.onInvocationDone(null);
		} else {
			SetVariableAction sva = new SetVariableAction(s, "SetVideoMode", "VideoMode", videoMode.getKey());
			if (usingWifi)
				invokeUpnpActionWithFallback(callback, errorCallback, sva);
			else
				invokeUpnpAction(callback, errorCallback, sva);
		}
	}

	public static interface CallListener {
		void onRinging();

		void onOffHook();
	}

	/**
	 * UI-side receiver for play control, ping status, notification state and link changes.
	 */
	public static interface StatusListener {
		void onPlay();

		void onStopPlay();

		void onPingStatusChanged(StateInfo pingStatus);

		void onEnabled();

		void onDisabled();

		void onRemoteConnected();

		void onRemoteDisconnected();

		/**
		 * Compared with usingWifi in updateConnectionState to decide whether an update is needed.
		 */
		boolean isRemoteActive();
	}

	/**
	 * Carries the camera id as an unsigned 4-byte value and the address to stream to.
	 */
	final class PlayCameraAction extends ActionInvocation {
		PlayCameraAction(Service s, long cameraId, String remoteAddress) {
			super(s.getAction("PlayCamera"));

			try {
				setInput("CameraID", new UnsignedIntegerFourBytes(cameraId));
				setInput("NetworkAddress", remoteAddress);
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	/**
	 * For actions that take no inputs, such as Ping2, PauseSong, ResumeSong and SwitchCamera.
	 */
	final class NamedAction extends ActionInvocation {
		NamedAction(Service s, String name) {
			super(s.getAction(name));
		}
	}

	final class StopCameraAction extends ActionInvocation {
		StopCameraAction(Service s, long cameraId) {
			super(s.getAction("StopCamera"));

			try {
				setInput("CameraID", new UnsignedIntegerFourBytes(cameraId));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	final class ListenMicAction extends ActionInvocation {
		ListenMicAction(Service service, long micId, String networkAddress) {
			super(service.getAction("ListenMic"));

			try {
				setInput("MicID", new UnsignedIntegerFourBytes(micId));
				setInput("NetworkAddress", networkAddress);
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	final class MuteMicAction extends ActionInvocation {
		MuteMicAction(Service service, long micId) {
			super(service.getAction("MuteMic"));

			try {
				setInput("MicID", new UnsignedIntegerFourBytes(micId));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	/**
	 * Sends the newline-joined URIs and the repeat mode as its ordinal, so reordering RepeatMode
	 * changes the number that is sent.
	 */
	final class ListenSongsAction extends ActionInvocation {
		ListenSongsAction(Service service, final String uris, RepeatMode repeatMode) {
			super(service.getAction("ListenSongs"));

			try {
				setInput("SongsUris", uris);
				setInput("RepeatMode", new UnsignedIntegerFourBytes(repeatMode.ordinal()));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	final class SongRepeatModeAction extends ActionInvocation {
		SongRepeatModeAction(Service service, RepeatMode repeatMode) {
			super(service.getAction("SongRepeatMode"));

			try {
				setInput("RepeatMode", new UnsignedIntegerFourBytes(repeatMode.ordinal()));
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	@Override
	public StateInfo getStateInfo() {
		// Always reports the empty state for this side.
		return StateInfo.EMPTY;
	}

	/**
	 * Owns one Timer and at most one periodic task, plus a busy flag set while a ping is
	 * outstanding. Ticks that find the flag set are skipped, but after a few skips the ping is
	 * forced so a lost reply cannot stall the loop.
	 */
	public final class PingTaskScheduler {
		private Timer timer = new Timer("ping-task-timer");
		/**
		 * Guards busy and timerTask across the timer thread and the callback threads.
		 */
		private final ReentrantLock lock = new ReentrantLock(false);
		private TimerTask timerTask;
		private final Runnable task;
		private boolean busy;

		private PingTaskScheduler(Runnable task) {
			this.task = task;
		}

		/**
		 * Equality and hash follow the wrapped runnable.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o == null || getClass() != o.getClass())
				return false;

			PingTaskScheduler that = (PingTaskScheduler) o;
			return task != null ? task.equals(that.task) : that.task == null;
		}

		@Override
		public int hashCode() {
			return task != null ? task.hashCode() : 0;
		}

		public void markIdle() {
			lock.lock();
			try {
				busy = false;
			} finally {
				lock.unlock();
			}
		}

		public boolean isBusy() {
			lock.lock();
			try {
				return busy;
			} finally {
				lock.unlock();
			}
		}

		public void markBusy() {
			lock.lock();
			try {
				busy = true;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Cancels any earlier periodic task so that only one ping loop exists. It resets
		 * usingWifi and pingStatus, then runs immediately and every 1500 ms. Timer.schedule is
		 * fixed-delay, so a slow tick pushes later ones back.
		 */
		public void start() {
			lock.lock();
			try {
				if (timerTask != null)
					timerTask.cancel();

				usingWifi = false;
				pingStatus = StateInfo.EMPTY;
				timerTask = new TimerTask() {
					int pingCount;
					final int limit = 2;

					@Override
					public void run() {
						// Traced with the flag stuck: tick one skips and makes pingCount 1, tick
						// two skips and makes it 2, tick three still increments to 3 but fails the
						// test, so the count resets to 0 and the task runs. Pings are thus forced
						// every third tick, about 4.5 s. An idle tick leaves pingCount as it was,
						// so skips add up across pings.
						if (isBusy() && pingCount++ < limit) {
							Clog.d(TAG, "PING2 task is running!");
							return;
						}

						if (pingCount >= limit + 1) {
							Clog.d(TAG, "PING2 task timeout - re-run!");
							pingCount = 0;
						}
						try {
							task.run();
						} catch (Throwable t) {
							Clog.wtf(TAG, t);
						}
					}
				};
				timer.schedule(timerTask, 0L, 1500L);
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Only the task is cancelled. The timer thread stays alive so start can reuse it. purge
		 * drops the cancelled task from the timer queue.
		 */
		public void stop() {
			lock.lock();
			try {
				if (timerTask != null)
					timerTask.cancel();

				timer.purge();
				timerTask = null;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Generic action with a single input. The Java type of value must suit the argument's UPnP
	 * datatype, for example Calendar for Time, Boolean for flags and Integer for deltas.
	 */
	final class SetVariableAction extends ActionInvocation {
		SetVariableAction(Service service, String name, String variable, Object value) {
			super(service.getAction(name));

			try {
				setInput(variable, value);
			} catch (InvalidValueException ex) {
				Clog.wtf(TAG, ex);
				((MeldariaApplication) getApplicationContext()).showWarningToast("Error");
			}
		}
	}

	/**
	 * Clears the registry unless power-on is blocked, then makes sure the local ParentsBlock
	 * device is registered. It links that device's implementation back to this service and
	 * installs a fresh listener. The listener switches to UPnP mode whenever a device of the
	 * remote type is added or updated and offers the expected service.
	 */
	private void setupRegistry(AndroidUpnpService service) {
		Registry registry = service.getRegistry();
		if (!((MeldariaApplication) getApplicationContext()).isPowerOnBlocked()) {
			registry.removeAllLocalDevices();
			registry.removeAllRemoteDevices();
		}
		LocalDevice device = registry == null ? null : registry.getLocalDevice(ParentsBlock.PARENTS_BLOCK_UDN, true);
		if (device == null) {
			device = createLocalDevice();
			registry.addDevice(device);
		}

		org.jupnp.model.meta.LocalService ls = device.findService(ParentsBlock.PARENTS_BLOCK_SERVICE_TYPE);
		if (ls == null)
			throw new IllegalStateException();
		parentsBlock = (ParentsBlock) ls.getManager().getImplementation();
		parentsBlock.setParentsBlockDevice(this);

		// Removing the old listener first keeps repeated setups from firing onBabyBlockConnected
		// more than once per event.
		if (registryListener != null)
			registry.removeListener(registryListener);

		service.get();

		registryListener = new DefaultRegistryListener() {
			@Override
			public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
				super.remoteDeviceAdded(registry, device);

				if (BabyBlock.BABY_BLOCK_DEVICE_TYPE.equals(device.getType())) {
					Service s = device.findService(BABY_BLOCK_SERVICE_ID);
					if (s != null) {
						Clog.da(TAG, "Service discovered: ", s);
						babyBlockService = s;
						onBabyBlockConnected();
					}
				}
			}

			@Override
			public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
				super.remoteDeviceRemoved(registry, device);
			}

			@Override
			public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
				super.remoteDeviceUpdated(registry, device);
				if (BabyBlock.BABY_BLOCK_DEVICE_TYPE.equals(device.getType())) {
					RemoteService s = device.findService(BABY_BLOCK_SERVICE_ID);
					if (s != null) {
						babyBlockService = s;
						onBabyBlockConnected();
					}
				}
			}
		};
		registry.addListener(registryListener);
	}

	/**
	 * Sets networkAvailable when this phone is a hotspot (enabling or enabled) with a
	 * configuration, or when Wi-Fi is on and the phone is online with an IP. For example, Wi-Fi
	 * off with an active hotspot that has an SSID gives true, and Wi-Fi on but offline gives
	 * false.
	 */
	private void updateWifiState() {
		WifiManager wm = (WifiManager) ((MeldariaApplication) getApplicationContext()).getSystemService(WIFI_SERVICE);
		boolean isWifiEnabled = wm.isWifiEnabled();
		int networkMode = DeviceUtils.getWifiApState((MeldariaApplication) getApplicationContext());
		boolean wifi = false;
		if (networkMode == DeviceUtils.WIFI_AP_STATE_ENABLED || networkMode == DeviceUtils.WIFI_AP_STATE_ENABLING) {
			wifi = true;
		}
		String network;
		if (wifi) {
			WifiConfiguration wc = DeviceUtils.getWifiApConfiguration((MeldariaApplication) getApplicationContext());
			network = wc == null ? null : wc.SSID;
		} else {
			String ip = DeviceUtils.getIpAddress((MeldariaApplication) getApplicationContext());
			network = !DeviceUtils.isOnline((MeldariaApplication) getApplicationContext()) ? null : ip;
		}
		networkAvailable = (wifi || isWifiEnabled) && network != null;
		wifiEnabled = wm.isWifiEnabled();
	}

	/**
	 * Stores the peer address. When not in UPnP mode and the device was found before, it runs a
	 * search pass, then refreshes the UI.
	 */
	@Override
	public void onPeerConnected(String peerAddress) {
		lastNetworkAddress = peerAddress;
		if (!usingWifi && babyBlockFound) {
			try {
				searchTask.run();
			} catch (Throwable t) {
				Clog.wtf(TAG, t);
			}
		}
		updateConnectionState();
	}

	@Override
	public boolean isBusy() {
		// Reports busy exactly while the UPnP link is in use.
		return usingWifi;
	}

	public boolean isRemoteOrConnected() {
		return usingWifi || isInternetConnected();
	}

	/**
	 * Wraps findBabyBlockService, which schedules runnable when the service is unknown. With
	 * usingWifi set, an unknown service is also reported to errorCallback at once; otherwise null
	 * is returned silently and the caller decides.
	 */
	private Service findServiceOrRun(final Runnable runnable, final InvocationCallback errorCallback) {
		final Service service = findBabyBlockService(runnable);
		if (service == null && usingWifi) {
			if (errorCallback != null)
				errorCallback.onInvocationDone(null);

			return null;
		}
		return service;
	}

	/**
	 * Stops the relay and resets the header to "Wifi" or blank. internetAvailable and connected
	 * are left as they are.
	 */
	public void resetConnection() {
		if (serverConnection == null)
			return;

		serverConnection.stop();
		updateHeaderStatus(usingWifi ? "Wifi" : "");
	}

	private void updateHeaderStatus(String status) {
		if (headerFragment != null)
			headerFragment.setStatus(status);
	}

	public boolean isInternetConnected() {
		return internetAvailable && connected;
	}

	/**
	 * Only PLAY and STOP reach the listener; other codes are ignored, and listener errors are
	 * logged.
	 */
	public void dispatchControl(int code) {
		try {
			if (listener != null)
				switch (code) {
				case ControlCode.PLAY:
					listener.onPlay();
					break;

				case ControlCode.STOP:
					listener.onStopPlay();
					break;
				}
		} catch (Throwable t) {
			Clog.wtf(TAG, t);
		}
	}
}

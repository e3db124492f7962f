/*
 * Acts as the process-wide hub of the app. It keeps the chosen screen mode and other settings in
 * the default shared preferences, with an in-memory copy. It owns connectors to the four local
 * services and runs its delayed and repeating work through one Timer keyed by string tags. Access
 * is decided from a stored trial horizon, a subscription flag from SubscriptionManager and two
 * date-derived SHA-256 codes, and a scheduled task sends a parents session back to the mode
 * selection when access is gone. Network work goes through a single-thread executor with a counter
 * that turns airplane mode off for the first task and back on 31 seconds after the last one ends,
 * unless another task starts first. onCreate must run before most methods, since it builds the
 * service connectors, widget updaters and subscription manager they use.
 */
package ru.meldaria.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpApplication;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import mobi.melmevia.bm.R;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.activity.ShowMessageActivity;
import ru.meldaria.android.app.billing.SubscriptionManager;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.image.WifiDirectDeclineAction;
import ru.meldaria.android.app.image.ClickListener;
import ru.meldaria.android.app.image.AirplaneModeSwitch;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.image.NamedThreadFactory;
import ru.meldaria.android.app.image.NtpClient;
import ru.meldaria.android.app.image.RunnableWrapper;
import ru.meldaria.android.app.image.WifiDirectAction;
import ru.meldaria.android.app.receiver.PowerEventsReceiver;
import ru.meldaria.android.app.receiver.ScreenStateReceiver;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.EyesService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.widget.Widget1Updater;
import ru.meldaria.android.widget.Widget2Updater;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.callback.Marker;
import ru.meldaria.android.codec.ShortCodec;
import ru.meldaria.android.connector.ServiceConnector;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SettingsMode;
import ru.meldaria.model.SyncMode;
import ru.meldaria.model.Tab;
import mobi.melmevia.android.wifi.ConnectionCallback;
import mobi.melmevia.android.wifi.WifiP2pConnector;
import mobi.melmevia.util.FlaggedTimerTask;

public class MeldariaApplication extends Application implements Thread.UncaughtExceptionHandler,
		AndroidUpnpApplication, Callbacks {
	private static final String logTag = FormatUtils.logTag(MeldariaApplication.class);
	/**
	 * Number of runNetworkTask calls that have started and not yet finished. It is static, so
	 * every instance in the process shares it, and only the step from 0 to 1 and back to 0 changes
	 * airplane mode.
	 */
	private static AtomicInteger networkTaskCount = new AtomicInteger();
	/**
	 * The thread waiting to switch airplane mode back on. It is swapped atomically, so a new
	 * network task or a newer shutdown request can interrupt the one in flight, and at most the
	 * latest one stays live.
	 */
	private static AtomicReference<Thread> pendingShutdownThread = new AtomicReference<Thread>();
	
	/**
	 * Battery-percent thresholds that are still armed. Each flag fires once as the level drops
	 * below it, and enablePowerAlerts arms all three again.
	 */
	private static final class PowerAlertFlags {
		boolean alertAt60;
		boolean alertAt30;
		boolean alertAt18;
	}	
	
	private boolean networkEnabled = true;
	/**
	 * Which screen mode the app runs in. It is persisted by ordinal under app_face and restored in
	 * onCreate.
	 */
	private BlockScreen appFace = BlockScreen.BABY_BLOCK;
	private Widget1Updater widget1Updater;
	private Widget2Updater widget2Updater;
	private Tab parentsBlockState = Tab.NULL;
	private int settingsMode = SettingsMode.DEFAULT;
	/**
	 * Set by onTerminate and cleared by resumeFromShutdown.
	 */
	private AtomicBoolean shuttingDown = new AtomicBoolean(false);
	private boolean debugMode;
	/**
	 * Held only between acquireWakeLock and releaseWakeLock, and null when none is held.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * A single thread, so network tasks run one at a time in submission order.
	 */
	private ExecutorService networkExecutor = Executors.newSingleThreadExecutor(
			NamedThreadFactory.create("network-tasks-executor"));
	private ExecutorService phoneExecutor = Executors.newSingleThreadExecutor(
			NamedThreadFactory.create("phone-tasks-executor"));
	/**
	 * One background thread runs every scheduled task in turn, so a slow task delays the others.
	 * Tasks that touch the UI post that work to the main looper.
	 */
	private Timer mainTimer = new Timer("MainTimer");
	/**
	 * Guards scheduledTasks and every schedule or cancel on mainTimer.
	 */
	private ReentrantLock timerLock = new ReentrantLock(false);
	/**
	 * Maps a tag to the task last scheduled with it. Entries stay in the map after a cancel.
	 */
	private Map<String, FlaggedTimerTask> scheduledTasks = new HashMap<String, FlaggedTimerTask>();
	private HistoryDatabase historyDatabase = HistoryDatabase.getInstance(this);
	private DrawableCache drawableCache;
	private BroadcastReceiver screenReceiver;
	/**
	 * The armed battery thresholds checked by the five-minute power task.
	 */
	private PowerAlertFlags powerFlags = new PowerAlertFlags();
	/**
	 * Guards trialStopScheduled, trialStopTime and trialWarningShown in the trial methods.
	 */
	private ReentrantLock trialLock = new ReentrantLock(false);
	/**
	 * Wall-clock millis when the trial stop task is due, or 0 after cancelTrialStop.
	 */
	private long trialStopTime;
	private boolean trialWarningShown;
	/**
	 * Built lazily by initDefaults and read by the load*Default methods; it is unmodifiable once
	 * set.
	 */
	private Map<String, Object> defaults;
	private AtomicBoolean pendingRestore = new AtomicBoolean(false);
	private boolean trialStopScheduled;
	/**
	 * Time reported by the NTP query. It is null until an answer arrives or after
	 * clearNetworkTime, and it is written from the query thread without a lock.
	 */
	Date networkTime;
	/**
	 * Device clock minus network time in millis. For example, a device at 12:00:05 and a network
	 * at 12:00:00 give 5000.
	 */
	long networkTimeOffset;
	private boolean hasAccounts;
	boolean hasSubscription;
	int daysLeft;
	/**
	 * Millis until which the trial grants access. onCreate keeps the first stored value for good.
	 */
	private long trialHorizon;
	private SubscriptionManager inventoryManager;
	private Map<String, Boolean> writtenFlags;
	private SyncMode connectionType;
	private long deviceId;
	private long lastConnectedDeviceId;
	/**
	 * Handle returned by WifiP2pConnector.createAdapter and passed back to its other static
	 * methods.
	 */
	private Object wifiDirectAdapter;
	private boolean useWifiDirect;
	private String lastConnectedMac;
	private String lastWifiDirectMac;
	private float babyPowerPercent;
	private boolean babyPowerConnected;
	private boolean micMuted;
	private boolean ringtoneOnDisconnect;
	private boolean restartPending;
	private Activity currentActivity;
	private boolean pendingAction;
	private Marker listener;
	private boolean stopRequested;
	private boolean interrupted;
	protected PhoneStateListener phoneListener;
	private boolean powerOnBlocked;
	private boolean wifiDirectOnly;
	private ServiceConnector<EyesService> eyesHolder;
	private ServiceConnector<ParentsBlockService> parentsHolder;
	private ServiceConnector<BabyBlockService> babyHolder;
	private ServiceConnector<AndroidUpnpServiceImpl> upnpHolder;
	/**
	 * Seeded with the clock, so the fallback dates of getTrialReferenceDate differ between runs.
	 */
	private final Random random = new Random(0xac317832ff1c774L ^ System.currentTimeMillis());
	/**
	 * When peers were last refreshed or discovered. The refresh task and refreshWifiDirect share
	 * it, so together they act at most once per 60 seconds.
	 */
	private long wifiDirectRefreshTime;

	@Override
	public boolean isNetworkActivityDisabled() {
		// True only on the mode selection screen, which is also where the trial stop task sends
		// the parents screen.
		return appFace == BlockScreen.APP_FACE_SELECT;
	}

	/**
	 * Starts the block service that matches the current mode when some network is usable, and
	 * stops both block services when none is. With network, the other service is left as it is,
	 * and in APP_FACE_SELECT nothing is started or stopped.
	 */
	public final void refreshServices() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final boolean targetWifiAvailable = wifiManager.isWifiEnabled();
		final int networkType = DeviceUtils.getNetworkType(this);
		final boolean mobileNetworkAvailable = networkType
				== DeviceUtils.MOBILE_NETWORK_CONNECTED || networkType
				== DeviceUtils.MOBILE_NETWORK_CONNECTING;
		// Wi-Fi only needs to be switched on here, not connected. Mobile data counts while it is
		// connected or connecting.
		final boolean networkAvailable = mobileNetworkAvailable || targetWifiAvailable;
		if (networkAvailable) {
			switch (appFace) {
			case BABY_BLOCK:
				startServiceOf(BabyBlockService.class);
				break;
			case PARENTS_BLOCK:
				startServiceOf(ParentsBlockService.class);
				break;
			default:
				break;
			}
		} else {
			// Stop the block services while no network is available
			stopServiceOf(ParentsBlockService.class);
			stopServiceOf(BabyBlockService.class);
		}
	}

	public final Widget1Updater getWidget1Updater() {
		return widget1Updater;
	}

	public final Widget2Updater getWidget2Updater() {
		return widget2Updater;
	}

	/**
	 * Lets the next startTrialStop schedule again. This is needed after a stop task found no
	 * activity, since that run leaves the flag set.
	 */
	public final void clearTrialStop() {
		final Lock lock = trialLock;
		lock.lock();
		try {
			trialStopScheduled = false;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Returns at once when the trial or a subscription grants access. Otherwise, once per
	 * scheduling, it either accepts a running promo window or arms a task that ends the parents
	 * session about ten minutes later.
	 */
	public final void startTrialStop() {
		final Lock lock = trialLock;

		if (checkTrialActive()) {
			return;
		}
		
		lock.lock();

		try {
			// A stop task is already pending, or its run found no activity. Calls do nothing until
			// clearTrialStop or the task's own run resets the flag.
			if (trialStopScheduled) {
				return;
			}
			
			// Cancelling first keeps a single trial-stop task; cancelTask only logs when none was
			// scheduled.
			cancelTask("$trial-stop-task$");
			trialStopScheduled = true;
			
			// Both stored promo ints must encode to the codes computed now. If either differs, or
			// a code computes as null, the method falls through to the timed stop.
			if (ShortCodec.encode(loadInt("$promo-code1$", 0)).equals(computeActivationCode())
					&& ShortCodec.encode(loadInt("$promo-code2$", 0)).equals(computePromoCode())) {
				// The window runs from midnight of the activation date to 23:59:59.999 of that
				// date plus the horizon. For example, activation on the 10th at 15:00 with a 7-day
				// horizon gives the 10th 00:00 to the 17th 23:59:59.999.
				final Calendar calendar = EventRecord.getCalendar();
				calendar.setTime(loadDate("$activation_date$", getTrialReferenceDate()));
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				final long startTime = calendar.getTimeInMillis();
				calendar.add(Calendar.DAY_OF_YEAR, loadInt("$promo-horizon-in-days$", 0));
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				final long endTime = calendar.getTimeInMillis();
				final long now = System.currentTimeMillis();
				final boolean promoActive = startTime <= now && now <= endTime;
				
				if (promoActive) {
					// The epoch-0 default means no activation date is stored, so the current
					// device time is saved the first time the window is hit.
					final Date zero = new Date(0);
					if (loadDate("$activation_date$", zero).equals(zero)) {
						saveDate("$activation_date$", new Date());
					}
					
					AnalyticsTracker.getInstance(this).setBillingState(AnalyticsTracker.BillingState.PROMO_CODED);
					return;
				}
			}
			
			AnalyticsTracker.getInstance(this).setBillingState(AnalyticsTracker.BillingState.UNCHARGED);

			// 10 minutes 32 seconds, that is 632,000 ms. trialStopTime is set from the same value,
			// so getTrialStopTime matches the schedule.
			final long startDelayInMillis = TimeUnit.MINUTES.toMillis(10) + TimeUnit.SECONDS.toMillis(32);
			scheduleTask("$trial-stop-task$", RunnableWrapper.wrap(new Runnable() {
				@Override
				public final void run() {
					// Runs on the timer thread. Without an activity the flags are left unchanged
					// and the task only logs.
					final MainActivity activity = (MainActivity) getCurrentActivity();
					if (activity == null) {
						Clog.w(logTag, "can-not-stop-trial-show[activity is null]");
					} else {
						trialStopScheduled = false;
						trialWarningShown = true;
						
						// The shutdown touches views, so it is posted to the main looper.
						new Handler(getMainLooper()).post(new Runnable() {
							@Override
							public final void run() {
								// Re-checked on the main thread. It acts only on a parents
								// session, and not if another startTrialStop armed a new task
								// after this one ran.
								if (getAppFace() == BlockScreen.PARENTS_BLOCK && !trialStopScheduled) {
									final ParentsBlockService service = getService(ParentsBlockService.class);
									if (service != null) {
										final MediaStreamRedirector videoStreamer = service.getVideoStreamer();
										if (videoStreamer != null) {
											videoStreamer.stop();
										}
										final MediaRenderer renderer = service.getMediaRenderer();
										if (renderer != null) {
											renderer.stop();
										}
									}
									
									// Switching to APP_FACE_SELECT also makes
									// isNetworkActivityDisabled return true.
									setAppFace(BlockScreen.APP_FACE_SELECT);
									activity.refreshScreen();
								}
							}
						});
					}
				}
			}), startDelayInMillis, TimeUnit.MILLISECONDS);
			trialStopTime = System.currentTimeMillis() + startDelayInMillis;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Whether the trial period has not expired or a subscription is active.
	 */
	public final boolean checkTrialActive() {
		boolean result = false;
		
		trialLock.lock();

		try {
			// The trial horizon is checked before the subscription, so a subscriber still inside
			// the trial is not reported as SUBSCRIBED here. Either active case also clears the
			// trial warning flag.
			if (trialHorizon > System.currentTimeMillis()) {
				result = true;
				trialWarningShown = false;
			} else if (hasSubscription) {
				result = true;
				trialWarningShown = false;
				
				AnalyticsTracker.getInstance(this).setBillingState(
						AnalyticsTracker.BillingState.SUBSCRIBED);
			} else {
				AnalyticsTracker.getInstance(this).setBillingState(
						AnalyticsTracker.BillingState.UNCHARGED);
			}
		} finally {
			trialLock.unlock();
		}
		
		return result;
	}
	
	public final boolean hasAccess() {
		// Same test as checkTrialActive, but without the lock, the analytics update or the warning
		// reset.
		return trialHorizon > System.currentTimeMillis() || hasSubscription;
	}
	
	/**
	 * Clears only the task and the due time; trialStopScheduled stays as it was.
	 */
	public final void cancelTrialStop() {
		final Lock lock = trialLock;
		lock.lock();
		
		try {
			cancelTask("$trial-stop-task$");
			trialStopTime = 0;
		} finally {
			lock.unlock();
		}
	}
	
	public final boolean isTrialWarningShown() {
		final Lock lock = trialLock;
		lock.lock();
		
		try {
			return trialWarningShown;
		} finally {
			lock.unlock();
		}
	}
	
	public final void clearTrialWarning() {
		final Lock lock = trialLock;
		lock.lock();
		
		try {
			trialWarningShown = false;
		} finally {
			lock.unlock();
		}
	}
	
	public final long getTrialStopTime() {
		final Lock lock = trialLock;
		lock.lock();
		
		try {
			return trialStopTime;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Derives a short code from the stored activation date (or the reference date if none is
	 * stored), truncated to midnight, so the code changes only with the calendar day. Year, month,
	 * day and week of year are packed into a buffer and hashed with SHA-256. The Arrays.hashCode
	 * of the digest then goes through ShortCodec.encode.
	 */
	public final String computeActivationCode() {
		final Calendar calendar = EventRecord.getCalendar();
		calendar.setTime(loadDate("$activation_date$", getTrialReferenceDate()));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		final long seed = -1 % TimeUnit.DAYS.toMillis(1) | calendar.getTimeInMillis();
		final int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January gives 0; the value goes into the buffer as it
		// is.
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int weekInYear = calendar.get(Calendar.WEEK_OF_YEAR);

		// Eight seed bytes times eight ints of four bytes each make 256 bytes, so the loop fills
		// this buffer exactly. One more put would throw BufferOverflowException.
		final ByteBuffer buffer = ByteBuffer.wrap(new byte[256]);
		
		for (byte value: ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(seed).array()) {
			// The byte's sign and size pick the order. Above 15 gives year, day, month, week.
			// Below -15 gives day, year, month, week. 1 to 15 gives year, month, day, week. 0 and
			// -15 to -1 give year, month, week, day.
			final int[] numbers;
			if (value > 0 && value > 0xf) {
				numbers = new int[] { year, day, month, weekInYear };
			} else if (value < 0 && value < -0xf) {
				numbers = new int[] { day, year, month, weekInYear };
			} else if (value > 0 && value <= 0xf) {
				numbers = new int[] { year, month, day, weekInYear };
			} else {
				numbers = new int[] { year, month, weekInYear, day };
			}
			
			for (int i = 0; i < 4; i++) {
				// Integer rotation uses only the low five bits of the distance, so a byte of 32
				// rotates by 0 and a byte of -1 rotates by 31.
				buffer.putInt(Integer.rotateLeft(numbers[i], (int) value));
			}
			
			for (int i = 0; i < 4; i++) {
				buffer.putInt(Integer.rotateRight(numbers[i], (int) value));
			}
		}
		
		String result = null;
		
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			result = ShortCodec.encode(Arrays.hashCode(digest.digest(buffer.array())));
		} catch (Throwable error) {
			Clog.wtf(logTag, error);
		}
		
		return result;
	}

	/**
	 * Built like computeActivationCode, with two differences. The horizon days are added before
	 * truncating to midnight, and with $force-use-network-time$ set the base is the reference date
	 * rather than the stored activation date. The matching promo int therefore changes when the
	 * horizon does.
	 */
	public final String computePromoCode() {
		final Calendar calendar = EventRecord.getCalendar();
		calendar.setTime(loadBoolean("$force-use-network-time$", false)
				? getTrialReferenceDate() : loadDate("$activation_date$",
				getTrialReferenceDate()));
		calendar.add(Calendar.DAY_OF_YEAR, loadInt("$promo-horizon-in-days$", 0));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		final long seed = -1 % TimeUnit.DAYS.toMillis(1) | calendar.getTimeInMillis();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int weekInYear = calendar.get(Calendar.WEEK_OF_YEAR);

		final ByteBuffer buffer = ByteBuffer.wrap(new byte[256]);
		
		for (byte value: ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(seed).array()) {
			final int[] numbers;
			if (value > 0 && value > 0xf) {
				numbers = new int[] { year, day, month, weekInYear };
			} else if (value < 0 && value < -0xf) {
				numbers = new int[] { day, year, month, weekInYear };
			} else if (value > 0 && value <= 0xf) {
				numbers = new int[] { year, month, day, weekInYear };
			} else {
				numbers = new int[] { year, month, weekInYear, day };
			}
			
			for (int i = 0; i < 4; i++) {
				buffer.putInt(Integer.rotateLeft(numbers[i], (int) value));
			}
			
			for (int i = 0; i < 4; i++) {
				buffer.putInt(Integer.rotateRight(numbers[i], (int) value));
			}
		}
		
		String result = null;
		
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			result = ShortCodec.encode(Arrays.hashCode(digest.digest(buffer.array())));
		} catch (Throwable error) {
			Clog.wtf(logTag, error);
		}
		
		return result;
	}

	/**
	 * After a network time is received, this is the network time now: the device clock less
	 * networkTimeOffset (device minus network). Before that, it returns an arbitrary instant from
	 * random that differs on each call.
	 */
	private Date getTrialReferenceDate() {
		return networkTime == null ? new Date(random.nextLong())
				: new Date(System.currentTimeMillis() - networkTimeOffset);
	}

	/**
	 * Makes the current reference date the new activation date. This restarts the promo window in
	 * startTrialStop and changes the result of computeActivationCode.
	 */
	public final void resetActivation() {
		saveDate("$activation_date$", getTrialReferenceDate());
		cancelTrialStop();
		
		AnalyticsTracker.getInstance(this).setBillingState(AnalyticsTracker.BillingState.PROMO_CODED);
	}

	/**
	 * Makes the next network time request query again. Until a new answer arrives,
	 * getTrialReferenceDate falls back to random dates.
	 */
	public final void clearNetworkTime() {
		networkTime = null;
	}
	
	@Override
	public <S extends LocalService> void setService(Class<S> cls, S service) {
		// Dispatches on the exact class to the matching connector and ignores any other class. The
		// connectors exist only after onCreate.
		if (BabyBlockService.class.equals(cls)) {
			babyHolder.setService(BabyBlockService.class, (BabyBlockService) service);
		} else if (ParentsBlockService.class.equals(cls)) {
			parentsHolder.setService(ParentsBlockService.class, (ParentsBlockService) service);
		} else if (EyesService.class.equals(cls)) {
			eyesHolder.setService(EyesService.class, (EyesService) service);
		} else if (AndroidUpnpServiceImpl.class.equals(cls)) {
			upnpHolder.setService(AndroidUpnpServiceImpl.class, (AndroidUpnpServiceImpl) service);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <S extends LocalService> S getService(Class<S> cls) {
		// Returns null for any class other than the four known services, and otherwise whatever
		// the matching connector holds.
		if (BabyBlockService.class.equals(cls)) {
			return (S) babyHolder.getService(BabyBlockService.class);
		} else if (ParentsBlockService.class.equals(cls)) {
			return (S) parentsHolder.getService(ParentsBlockService.class);
		} else if (AndroidUpnpServiceImpl.class.equals(cls)) {
			return (S) upnpHolder.getService(AndroidUpnpServiceImpl.class);
		} else if (EyesService.class.equals(cls)) {
			return (S) eyesHolder.getService(EyesService.class);
		}
		
		return null;
	}
	
	public final <S extends LocalService> void startServiceOf(Class<S> cls) {
		// An unknown class does nothing.
		if (BabyBlockService.class.equals(cls)) {
			babyHolder.start();
		} else if (ParentsBlockService.class.equals(cls)) {
			parentsHolder.start();
		} else if (AndroidUpnpServiceImpl.class.equals(cls)) {
			upnpHolder.start();
		} else if (EyesService.class.equals(cls)) {
			eyesHolder.start();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final <S extends LocalService> void addServiceListener(Class<S> cls,
			final ServiceListener<S> listener) {
		// The raw double cast is needed because S can't be matched to the concrete service type at
		// compile time. The class check above each cast makes the types agree at run time.
		if (BabyBlockService.class.equals(cls)) {
			babyHolder.runWhenReady((ServiceListener<BabyBlockService>) (ServiceListener) listener);
		} else if (ParentsBlockService.class.equals(cls)) {
			parentsHolder.runWhenReady((ServiceListener<ParentsBlockService>) (ServiceListener) listener);
		} else if (AndroidUpnpServiceImpl.class.equals(cls)) {
			upnpHolder.runWhenReady((ServiceListener<AndroidUpnpServiceImpl>) (ServiceListener) listener);
		} else if (EyesService.class.equals(cls)) {
			eyesHolder.runWhenReady((ServiceListener<EyesService>) (ServiceListener) listener);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final <S extends LocalService> void stopServiceOf(Class<S> cls) {
		if (BabyBlockService.class.equals(cls)) {
			babyHolder.stop();
		} else if (ParentsBlockService.class.equals(cls)) {
			parentsHolder.stop();
		} else if (AndroidUpnpServiceImpl.class.equals(cls)) {
			// The UPnP service is stopped directly rather than through its connector. This runs on
			// a thread of its own so the caller doesn't wait, and failures there reach
			// uncaughtException, where they are only logged.
			final AndroidUpnpServiceImpl upnpService = upnpHolder
					.getService((Class<AndroidUpnpServiceImpl>) (Class) cls);
			if (upnpService != null) {
				final Thread upnpServiceStopThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						upnpService.stop();
					}
				}, "upnp-service-stop-thread");
				upnpServiceStopThread.setUncaughtExceptionHandler(this);
				upnpServiceStopThread.start();
			}
		} else if (EyesService.class.equals(cls)) {
			eyesHolder.stop();
		}
	}

	public final DrawableCache getDrawableCache() {
		return drawableCache;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		Clog.wtf(logTag, error);
	}

	public final BlockScreen getAppFace() {
		return appFace;
	}

	/**
	 * Persisted by ordinal, so reordering the BlockScreen constants would change what a stored
	 * value restores to.
	 */
	public final void setAppFace(BlockScreen appFace) {
		this.appFace = appFace;
		saveInt("app_face", appFace.ordinal());
	}

	public final Tab getParentsBlockState() {
		return parentsBlockState;
	}

	/**
	 * Stored by ordinal, like the screen mode.
	 */
	public final void setParentsBlockState(Tab parentsBlockState) {
		this.parentsBlockState = parentsBlockState;
		saveInt("parents_block_state", parentsBlockState.ordinal());
	}

	public final int getSettingsMode() {
		return settingsMode;
	}

	/**
	 * Stored under parents_block_value.
	 */
	public final void setSettingsMode(int settingsMode) {
		this.settingsMode = settingsMode;
		saveInt("parents_block_value", settingsMode);
	}

	public final boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Each save* commits synchronously, so it blocks the calling thread on disk; the commit result
	 * is not checked.
	 */
	public final void saveString(String key, String value) {
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public final void saveInt(String key, int value) {
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public final void saveLong(String key, long value) {
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public final void saveBoolean(String key, boolean value) {
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Dates are stored as epoch millis in a long preference. A null date is rejected before
	 * anything is written.
	 */
	public final void saveDate(String key, Date value) {
		if (value == null) {
			throw new IllegalArgumentException("Store only not null values");
		}
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putLong(key, value.getTime());
		editor.commit();
	}
	
	/**
	 * default_ must not be null, since its time is read even when the key exists.
	 */
	public final Date loadDate(String key, Date default_) {
		final long value = PreferenceManager.getDefaultSharedPreferences(this).getLong(key,
				default_.getTime());
		return new Date(value);
	}

	/**
	 * The default comes from the defaults map. A key missing there gives null, and unboxing it
	 * throws NullPointerException. The default's boxed type must match the getter, for example a
	 * Float for loadFloat.
	 */
	public final boolean loadBooleanDefault(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key,
				(Boolean) getDefaultValue(key));
	}
	
	public final boolean loadBoolean(String key, boolean default_) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, default_);
	}

	/**
	 * The default is unboxed as a Long; for example, baby-block-service-checkpoint gives 0L and so
	 * the epoch.
	 */
	public final Date loadDateDefault(String key) {
		final long value = PreferenceManager.getDefaultSharedPreferences(this).getLong(key,
				(Long) getDefaultValue(key));
		return new Date(value);
	}
	
	/**
	 * For example, beacon-pwr-treshold-percents gives 10.0 when unset.
	 */
	public final float loadFloat(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat(key,
				(Float) getDefaultValue(key));
	}

	/**
	 * Double-checked lazy init: the first caller builds the map under the instance lock, and later
	 * callers read the field directly.
	 */
	private Object getDefaultValue(String key) {
		if (defaults == null) {
			synchronized (this) {
				if (defaults == null) {
					initDefaults();
				} else {
					return defaults.get(key);
				}
			}
		}
		
		return defaults.get(key);
	}

	/**
	 * Each value's boxed type fixes which loader can read it: Integer for loadIntDefault, Boolean
	 * for loadBooleanDefault, Long for loadDateDefault and Float for loadFloat.
	 */
	private synchronized void initDefaults() {
		final Map<String, Object> temp = new HashMap<String, Object>();
		
		temp.put("delay-push-alert-event-in-seconds", 30);
		temp.put("delay-where-am-i-request-in-seconds", 5);
		temp.put("enable-debug-mode", false);
		temp.put("debugMode", false);
		temp.put("first-sign-up", true);
		temp.put("first_start_key", true);
		temp.put("baby-block-service-checkpoint", 0L);
		temp.put("request-server-if-unknown-number", false);
		temp.put("enable-energy-saving-mode", false);
		// Computed once, when the map is first built, as that moment plus 60 days, and then fixed
		// for the rest of the process.
		temp.put("expiredDate", System.currentTimeMillis()
				+ TimeUnit.DAYS.toMillis(60));
		temp.put("watchdog-service-start-delay-in-seconds", 30);
		temp.put("switch-on-beacon-mode", false);
		temp.put("beacon-interval-in-minutes", 60);
		temp.put("beacon-pwr-treshold-percents", 10.0f);
		temp.put("car-auto-alarms-after-car-poke", false);
		temp.put("car-auto-alarms-after-steal-wheels", false);
		temp.put("alert-calls-count", 1);
		temp.put("alert-calls-interval-in-seconds", 60);
		temp.put("alert-calls-duration-in-seconds", 20);
		temp.put("send-sms-after-event-class-detection", false);
		temp.put("send-email-after-event-class-detection", false);
		temp.put("send-email-on-power-event", false);
		temp.put("send-photo-after-alert", false);
		temp.put("count-of-photos", 1);
		temp.put("interval-between-photos-in-seconds", 5);
		temp.put("run-after-reboot", true);
		temp.put("wait-until-the-alert-call", true);
		temp.put("time-limited", true);
		temp.put("send-log-after-switch-off-to-developers", false);
		temp.put("alarm-on-power-cable-connect", false);
		temp.put("alarm-on-power-cable-disconnect", false);

		defaults = Collections.unmodifiableMap(temp);
	}

	public final void releaseWakeLock() {
		// Clearing the field lets the next acquire create a fresh lock.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	public final void acquireWakeLock() {
		// A held lock is kept as it is, so repeated calls don't stack and one release undoes any
		// number of acquires.
		if (wakeLock == null || !wakeLock.isHeld()) {
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
			final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"baby-monitor-application-lock");
			wakeLock.acquire();
		}
	}

	@Override
	public void onCreate() {
		// The service connectors are created before the power task or trial code can reach
		// getService. The stored mode is restored before the first timer task runs, since that
		// task fires only after three seconds.
		super.onCreate();
		
		// An odd version code lowers logging to warnings; an even one logs regardless of
		// isLoggable.
		if (DeviceUtils.getVersionCode(this) % 2 != 0) {
			Clog.setLevel(Clog.WARN);
		} else {
			Clog.setIgnoreIsLoggable(true);
		}
		
		// Writes back the stored value, or now on the first run, so the first install time is kept
		// from then on.
		saveDate("$installation-touch-timestamp$",
				loadDate("$installation-touch-timestamp$", new Date()));
		
		drawableCache = DrawableCache.getInstance();
		connectionType = SyncMode.fromIndex(loadInt("$connection-type$",
				SyncMode.DEFAULT_MODE.ordinal()));
		deviceId = loadLong("device-id", 0);
		lastConnectedDeviceId = loadLong("$last-connected-device-id-key$", 0);
		useWifiDirect = loadBoolean("$use-wifi-direct$", false);
		lastConnectedMac = loadString("$last-connected-device-mac$", "");
		lastWifiDirectMac = loadString("$last-connected-device-mac$", "");
		// Read directly because loadFloat has no caller-given default. 60 is used until a baby
		// block reports a level.
		babyPowerPercent = PreferenceManager.getDefaultSharedPreferences(this)
				.getFloat("$baby-block-power-pct$", 60);
		babyPowerConnected = false;
		micMuted = loadBoolean("$mic-redirector-sound-muted$", false);
		ringtoneOnDisconnect = loadBoolean("$ringtone_on_disconnect$", true);
		
		babyHolder = new ServiceConnector<BabyBlockService>(this, BabyBlockService.class);
		parentsHolder = new ServiceConnector<ParentsBlockService>(this, ParentsBlockService.class);
		eyesHolder = new ServiceConnector<EyesService>(this, EyesService.class);
		upnpHolder = new ServiceConnector<AndroidUpnpServiceImpl>(this, AndroidUpnpServiceImpl.class);
		AnalyticsTracker.getInstance(this);
		
		// Registered once per process; onTerminate unregisters it and clears the field.
		if (screenReceiver == null) {
			final IntentFilter screenOnActions = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOnActions.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenStateReceiver();
			registerReceiver(screenReceiver, screenOnActions);
		}
		
		if (DeviceUtils.isPowerConnected(this)) {
			enablePowerAlerts();
		}
		
		// The first run comes five minutes after start and then every five minutes, since the
		// period is also the first delay.
		scheduleRepeatingTask("$power-check-task-tag$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				// A null receiver returns the last sticky battery broadcast without registering
				// anything.
				final Intent batteryIntent = registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

				if (level != -1 && scale != -1) {
					// For example, level 45 of scale 50 gives 90.0.
					final float batteryPct = ((float) level / (float) scale) * 100.0f;
					
					if (getAppFace() == BlockScreen.BABY_BLOCK) {
						final BabyBlockService service = getService(BabyBlockService.class);
						if (service != null) {
							service.logBatteryLevel(batteryPct);
						}
					}
					
					// Each armed threshold fires once as the level drops under it. At 25 percent
					// with all three armed, the 60 and 30 branches both run in the same pass, and
					// only the 30 branch sends the email. They stay off until enablePowerAlerts
					// arms them again.
					if (powerFlags != null) {
						if (batteryPct < 60 && powerFlags.alertAt60) {
							PowerEventsReceiver.clearPowerState(MeldariaApplication.this);
							powerFlags.alertAt60 = false;
						}
						
						if (batteryPct < 30 && powerFlags.alertAt30) {
							PowerEventsReceiver.clearPowerState(MeldariaApplication.this);
							PowerEventsReceiver.sendUnexpectedPowerOffEmail(MeldariaApplication.this,
									batteryPct);
							powerFlags.alertAt30 = false;
						}
						
						if (batteryPct < 18 && powerFlags.alertAt18) {
							PowerEventsReceiver.clearPowerState(MeldariaApplication.this);
							powerFlags.alertAt18 = false;
						}
					}
					
					if (loadBooleanDefault("switch-on-beacon-mode")
							&& batteryPct > loadFloat("beacon-pwr-treshold-percents")) {
						
					}
				}
			}
		}), 5, TimeUnit.MINUTES);
		
		Date current = new Date();
		Date serviceStart = loadDateDefault("baby-block-service-checkpoint");
		// A checkpoint from the last 24 minutes, and not in the future, is only logged.
		if (!current.before(serviceStart)
				&& current.getTime() - serviceStart.getTime() < TimeUnit.MINUTES.toMillis(24)) {
			Clog.d(logTag, "detect-uncleared-checkpoint");
		}
		
		// Stored ordinals that no longer map to a constant fall back to the defaults.
		appFace = BlockScreen.fromIndex(loadInt("app_face", BlockScreen.BABY_BLOCK.ordinal()));
		if (appFace == null) {
			appFace = BlockScreen.BABY_BLOCK;
		}
		
		parentsBlockState = Tab.fromIndex(loadInt("parents_block_state", Tab.NULL.ordinal()));
		if (parentsBlockState == null) {
			parentsBlockState = Tab.NULL;
		}
		
		hasAccounts = !DeviceUtils.getAccounts(this).isEmpty();

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Devices without telephony get no listener, and onTerminate then has nothing to
		// unregister.
		final PhoneStateHandler phoneListener = telephonyManager == null ? null : new PhoneStateHandler(this);
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
		this.phoneListener = phoneListener;
		
		widget1Updater = new Widget1Updater(this);
		widget2Updater = new Widget2Updater(this);
		// Replaces the process-wide default handler for threads that set none of their own.
		Thread.setDefaultUncaughtExceptionHandler(new DebugCrashHandler(this, MainActivity.class));
		
		// Starts three seconds after launch. The query runs on its own thread, so the shared timer
		// thread is not held by network I/O.
		scheduleTask("$immediately-request-network-time-task-tag$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				final Runnable self = this;
				final Thread requestNetworkTimeThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							// Skipped when the network time is already known or the first stored
							// promo int already matches the activation code.
							if (networkTime == null
									&& !ShortCodec.encode(loadInt("$promo-code1$", 0))
											.equals(computeActivationCode())) {
								new NtpClient(MeldariaApplication.this).queryTime(new NtpClient.TimeCallback() {
									@Override
									public final void onTime(Date time) {
										networkTime = time;
										// The offset is device minus network at the moment of the
										// answer; getTrialReferenceDate subtracts it from the
										// device clock.
										networkTimeOffset = System.currentTimeMillis() - time.getTime();
									}
								});
							}
							
							// Retries every hour under a separate tag for as long as no time has
							// arrived.
							if (networkTime == null) {
								scheduleTask("$request-network-time-task-tag$",
										RunnableWrapper.wrap(self), 1, TimeUnit.HOURS);
							}
						} catch (Throwable error) {
							Clog.wtf(logTag, error);
						}
					}
				}, "request-network-time-thread");
				requestNetworkTimeThread.setUncaughtExceptionHandler(MeldariaApplication.this);
				requestNetworkTimeThread.start();
			}
		}), 3, TimeUnit.SECONDS);
		
		loadTrialState();
		
		// The first stored horizon is kept. Only when none is stored does
		// SubscriptionManager.appStartTime become the horizon, and it is written back right away.
		trialHorizon = loadLong("$trial-period-horizon$", SubscriptionManager.appStartTime);
		saveLong("$trial-period-horizon$", trialHorizon);
		
		// The ready callback overwrites the flags that loadTrialState read from preferences.
		inventoryManager = new SubscriptionManager(this, new SubscriptionManager.ReadyListener() {
			@Override
			public final void onReady(SubscriptionManager manager) {
				Thread.yield();
				hasSubscription = manager.isSubscribed();

				if (hasSubscription) {
					AnalyticsTracker.getInstance(MeldariaApplication.this).setBillingState(
							AnalyticsTracker.BillingState.SUBSCRIBED);
					daysLeft = manager.getRemainingDays();
				} else {
					AnalyticsTracker.getInstance(MeldariaApplication.this).setBillingState(
							AnalyticsTracker.BillingState.UNCHARGED);
				}
			}
		});

		// scheduleTask runs a task once, so this refresh happens one day after start and is not
		// repeated here.
		scheduleTask("$refresh-inventory-task-tag$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				try {
					getInventoryManager().queryInventory();
				} catch (Throwable error) {
					Clog.wtf(logTag, error);
				}
			}
		}), 1, TimeUnit.DAYS);
	}

	/**
	 * Integer division truncates toward zero, so 36 hours left gives 1 day. With no stored
	 * timestamp, the default 0 gives a negative count.
	 */
	public final void loadTrialState() {
		hasSubscription = loadBoolean("$has_subscription$", false);
		daysLeft = (int) ((loadLong("$becosu-timestamp$", 0) - System.currentTimeMillis())
				/ TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * Uses the same tag as the startup request, so a startup task still pending is replaced. This
	 * version queries on the timer thread itself and does not retry.
	 */
	public final void requestNetworkTimeNow() {
		scheduleTask("$immediately-request-network-time-task-tag$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				if (networkTime == null
						&& !ShortCodec.encode(loadInt("$promo-code1$", 0))
								.equals(computeActivationCode())) {
					new NtpClient(MeldariaApplication.this).queryTime(new NtpClient.TimeCallback() {
						@Override
						public final void onTime(Date time) {
							networkTime = time;
							networkTimeOffset = System.currentTimeMillis() - time.getTime();
						}
					});
				}
			}
		}), 0, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void onTerminate() {
		// Stops all four connectors, then the receiver and the phone listener. shuttingDown stays
		// set, and isShuttingDown reports it until resumeFromShutdown.
		babyHolder.stop();
		parentsHolder.stop();
		eyesHolder.stop();
		upnpHolder.stop();
		
		if (debugMode) {
			appendLog("ws-restart-stat.log", "%s,pause<br>\n", FormatUtils.formatDate(
					"yyyy-MM-dd HH:mm:ss", new Date()));
		}
		
		shuttingDown.getAndSet(true);

		if (screenReceiver != null) {
			try {
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			} catch (Throwable error) {
				Clog.wtf(logTag, error);
			}
		}
		
		final PhoneStateListener phoneListener = this.phoneListener;
		if (phoneListener != null) {
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		
		super.onTerminate();
	}
	
	public final boolean isShuttingDown() {
		return shuttingDown.get();
	}

	public final boolean resumeFromShutdown() {
		// Returns whether a shutdown was under way and clears it in the same atomic step.
		final boolean prev = shuttingDown.getAndSet(false);

		if (debugMode) {
			appendLog("ws-restart-stat.log", "%s,resume<br>\n", FormatUtils.formatDate(
					"yyyy-MM-dd HH:mm:ss", new Date()));
		}
		
		return prev;
	}
	
	public final String loadString(String key, String default_) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.contains(key) ? sp.getString(key, default_) : default_;
	}

	public final int loadInt(String key, int default_) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, default_);
	}

	public final int loadIntDefault(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key,
				(Integer) getDefaultValue(key));
	}

	public final long loadLong(String key, long default_) {
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(key, default_);
	}
	
	public final void restoreDebugMode(Intent intent) {
		final Boolean restoredDebugMode =
				intent == null ? null : (Boolean) intent.getSerializableExtra("debugMode");
		// Only ever turns debug mode on; a false or missing extra leaves it as it was.
		if (restoredDebugMode != null && restoredDebugMode) {
			debugMode = restoredDebugMode;
			Clog.d(logTag, "restore-debug-mode [true]");
		}
	}

	public final int getMemoryVersion() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("memory-version", 0);
	}
	
	/**
	 * Synchronized so two bumps can't read the same value and lose an increment.
	 */
	public final synchronized void bumpMemoryVersion() {
		saveInt("memory-version", getMemoryVersion() + 1);
	}
	
	/**
	 * Reads the per-key version stored as the key plus -version (alerts reads alerts-version) and
	 * falls back to the current memory version when unset.
	 */
	public final int getVersionFor(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key + "-version",
				getMemoryVersion());
	}
	
	protected final void setHasAccounts(boolean hasAccounts) {
		this.hasAccounts = hasAccounts;
	}
	
	public final void setNetworkEnabled(boolean networkEnabled) {
		this.networkEnabled = networkEnabled;
	}
	
	public final void showWarningToast(final CharSequence text) {
		// Toasts must be built on the main thread, so the work is posted to its looper and any
		// thread may call this.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.toast_warning, null);
				final TextView textView = (TextView) layout.findViewById(R.id.warning_text);
				textView.setText(text);
				final Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Runs the task on the network executor and blocks up to timeout for it. The finally block
	 * counts the task out even on a timeout, an error or an early return, which keeps the counter
	 * balanced.
	 */
	public final Future<?> runNetworkTask(Runnable task, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		// Only the call that raises the count from 0 to 1 does this.
		if (networkTaskCount.incrementAndGet() <= 1) {
			final Thread pendingShutdownThread = MeldariaApplication.pendingShutdownThread
					.getAndSet(null);
			// Stops a waiting shutdown so airplane mode stays off while this task runs.
			if (pendingShutdownThread != null && !pendingShutdownThread.isInterrupted()) {
				pendingShutdownThread.interrupt();
			}

			new AirplaneModeSwitch(this).disableAirplaneMode();
		}
		
		try {
			// The count was already raised, and the finally block lowers it again on this early
			// return too.
			if (interrupted) {
				Clog.d(logTag, "network-task-interrupted");
				return null;
			}
			
			final Future<?> future = networkExecutor.submit(task);
			if (future != null) {
				// On timeout the TimeoutException leaves the task running on the executor; the
				// caller only stops waiting.
				future.get(timeout, unit);
			}
			
			return future;
		} finally {
			scheduleNetworkShutdown();
			Clog.d(logTag, "network-task-complete");
		}
	}
	
	private void scheduleNetworkShutdown() {
		// When the last running task finishes, starts a thread that waits 31 seconds and then
		// turns airplane mode on. Publishing it in pendingShutdownThread lets the next
		// runNetworkTask, or a newer shutdown, interrupt it first.
		if (networkTaskCount.decrementAndGet() <= 0) {
			final Thread checkpoint = new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						// A network task started meanwhile interrupts this wait
						Thread.sleep(TimeUnit.SECONDS.toMillis(31));
					} catch (InterruptedException error) {
						return;
					}
					// Covers an interrupt that arrives just after the sleep ended.
					if (!Thread.currentThread().isInterrupted()) {
						new AirplaneModeSwitch(MeldariaApplication.this).enableAirplaneMode();
					}
				}
			}, "Shutdown GSM Receiver Thread");
			
			final Thread pendingShutdownThread = MeldariaApplication.pendingShutdownThread
					.getAndSet(checkpoint);
			if (pendingShutdownThread != null && !pendingShutdownThread.isInterrupted()) {
				pendingShutdownThread.interrupt();
			}
			
			checkpoint.start();
		}
	}

	public final Future<?> runPhoneTask(final Runnable task) {
		final Future<?> future;

		// Returns null while interrupted is set. Otherwise the single-thread executor runs phone
		// tasks one at a time in submission order.
		if (interrupted) {
			Clog.d(logTag, "phone-task-interrupted");
			future = null;
		} else {
			Clog.d(logTag, "submit-phone-task");
			future = phoneExecutor.submit(new Runnable() {
				@Override
				public final void run() {
					task.run();
				}
			});
		}
		
		return future;
	}
	
	/**
	 * Runs the task off the UI thread, on the phone tasks executor.
	 */
	public final void execute(Runnable task) {
		// The Future is dropped here; callers that need it use runPhoneTask.
		runPhoneTask(task);
	}

	public final void executeInBackground(Runnable task) {
		// Same as execute: both go through runPhoneTask.
		runPhoneTask(task);
	}
	
	public final void waitForNetwork(long timeout) {
		try {
			// Checks at most timeout/200 + 1 times with 200 ms sleeps, so 1000 ms gives 6 checks
			// and up to 1200 ms of sleep. It returns early once online, and silently on timeout or
			// interrupt, so callers must check the network themselves.
			int tries = (int) (timeout / 200) + 1;
			
			while (tries-- > 0) {
				if (!DeviceUtils.isOnline(this)) {
					Thread.sleep(200);
				} else {
					break;
				}
			}
		} catch (InterruptedException error) {
			Clog.i(logTag, error);
		}
	}
	
	public final void appendLog(String filename, String message, Object... args) {
		// Does nothing when the log folder preference is unset or not a directory. String.format
		// runs only when args are given, so a % in a plain message is written as it is.
		final Writer writer = openFileWriter(filename, true);
		if (writer != null) {
			try {
				writer.append(args.length == 0 ? message : String.format(message, args));
				writer.flush();
				writer.close();
			} catch (IOException ignored) {}
		}
	}

	private Writer openFileWriter(String filename, boolean append) {
		BufferedWriter writer = null;
		// The folder comes from a preference, and an empty or missing path gives a null writer.
		final File dir = new File(loadString("baby-block-service-save-into-folder", ""));
		
		if (dir.exists() && dir.isDirectory()) {
			try {
				final File file = new File(dir, filename);
				writer = new BufferedWriter(new FileWriter(file, append));
			} catch (IOException error) {
				Clog.i(logTag, error);
			}
		}
		
		return writer;
	}

	private Map<String, Boolean> getWrittenFlags() {
		if (writtenFlags != null) {
			return writtenFlags;
		}
		
		// The flags live only in memory, so they reset with the process.
		writtenFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());
		return writtenFlags;
	}

	public final void writeOnce(String filename, String data) {
		final File dir = new File(loadString("baby-block-service-save-into-folder", ""));
		// Writes data only when the file doesn't exist yet and this process hasn't written it
		// before.
		if (!dir.exists() || !dir.isDirectory() || !new File(dir, filename).exists()) {
			final Boolean written = getWrittenFlags().get(filename);
			if (written == null || !written.booleanValue()) {
				final Writer writer = openFileWriter(filename, false);
				if (writer != null) {
					// The flag is set before the write, so a failed write still counts as done.
					getWrittenFlags().put(filename, true);
					
					try {
						writer.append(data);
						writer.flush();
						writer.close();
					} catch (IOException ignored) {}
				}
			}
		}
	}

	public static boolean isSupported() {
		boolean supported = true;
		
		return supported;
	}

	public final void enablePowerAlerts() {
		// Called from onCreate when charging; re-arms all three thresholds for the power task.
		if (powerFlags != null) {
			powerFlags.alertAt60 = true;
			powerFlags.alertAt30 = true;
			powerFlags.alertAt18 = true;
		}
	}
	
	public final synchronized void incrementHtlCounter()
	{
		// Synchronized so the read and the increment form one step against other callers of this
		// method.
		final android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putInt("htl", loadInt("htl", 0) + 1);
		editor.commit();
	}
	
	public final boolean isPendingAction() {
		return pendingAction;
	}

	public final void clearPendingAction() {
		pendingAction = false;
	}
	
	public final boolean isStopRequested() {
		return stopRequested;
	}
	
	public final void requestStop() {
		stopRequested = true;
	}
	
	public final boolean isInterrupted() {
		return interrupted;
	}
	
	public final void showMessageDialog(CharSequence message, ClickListener yesButton,
			ClickListener noButton) {
		final Intent dialogIntent = new Intent(this, ShowMessageActivity.class);
		// Uses the current activity when there is one. Starting from the application context needs
		// the new task flag below.
		final Context context = currentActivity == null ? getApplicationContext() : currentActivity;
		dialogIntent.putExtra("$notification-message$", message);
		if (yesButton != null) {
			dialogIntent.putExtra("$notification-yes-button$", yesButton);
		}
		if (noButton != null) {
			dialogIntent.putExtra("$notification-no-button$", noButton);
		}
		if (currentActivity == null) {
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(dialogIntent);
	}

	public final Activity getCurrentActivity() {
		return currentActivity;
	}

	public final void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public final HistoryDatabase getHistoryDatabase() {
		return historyDatabase;
	}

	public final boolean isPowerOnBlocked() {
		return powerOnBlocked;
	}

	public final boolean isWifiDirectOnly() {
		return wifiDirectOnly;
	}

	public final SubscriptionManager getInventoryManager() {
		return inventoryManager;
	}

	public final Date getNetworkTime() {
		return networkTime;
	}

	public final boolean scheduleTask(String tag, FlaggedTimerTask task, long delay,
			TimeUnit timeUnit) {
		final Lock lock = timerLock;
		lock.lock();

		try {
			// An earlier task under the same tag that reports itself active is cancelled and
			// purged first. A negative delay makes Timer throw IllegalArgumentException.
			final FlaggedTimerTask prev = scheduledTasks.get(tag);
			if (prev != null && prev.isActive()) {
				prev.cancel();
				mainTimer.purge();
			}
			
			scheduledTasks.put(tag, task);
			mainTimer.schedule(task, timeUnit.toMillis(delay));
		} finally {
			lock.unlock();
		}
		
		return true;
	}
	
	public final boolean scheduleRepeatingTask(String tag, FlaggedTimerTask task, long period,
			TimeUnit timeUnit) {
		final Lock lock = timerLock;
		lock.lock();

		try {
			// Unlike scheduleTask, this cancels the earlier task whether or not it is active.
			final FlaggedTimerTask prev = scheduledTasks.get(tag);
			if (prev != null) {
				prev.cancel();
				mainTimer.purge();
			}
			
			scheduledTasks.put(tag, task);
			final long interval = timeUnit.toMillis(period);
			// The period is also the first delay, so five minutes means the first run comes after
			// five minutes.
			mainTimer.schedule(task, interval, interval);
		} finally {
			lock.unlock();
		}
		
		return true;
	}
	
	public final boolean cancelTask(String tag) {
		final Lock lock = timerLock;
		lock.lock();

		try {
			// Returns false only when the tag was never scheduled. The map entry is kept after a
			// cancel, so cancelling twice still returns true.
			final FlaggedTimerTask task = scheduledTasks.get(tag);
			if (task == null) {
				Clog.w(logTag, "timer-task[", tag, "]-not-scheduled");
				return false;
			}
			
			task.cancel();
			mainTimer.purge();
		} finally {
			lock.unlock();
		}
		
		return true;
	}

	public final void markRestorePending() {
		pendingRestore.set(true);
	}
	
	public final boolean consumeRestorePending() {
		// Reads and clears in one step, so only one caller sees a pending restore.
		return pendingRestore.getAndSet(false);
	}

	public final long getNetworkTimeOffset() {
		return networkTimeOffset;
	}

	public final SyncMode getConnectionType() {
		return connectionType;
	}

	public final void setConnectionType(SyncMode connectionType) {
		// Stored by ordinal. isCloudSyncEnabled reads this value.
		this.connectionType = connectionType;
		saveInt("$connection-type$", connectionType.ordinal());
	}

	public final boolean isUseWifiDirect() {
		return useWifiDirect;
	}

	public final void setUseWifiDirect(boolean useWifiDirect) {
		// The Wi-Fi Direct check and refresh tasks read this when they run, so a change takes
		// effect at their next run.
		this.useWifiDirect = useWifiDirect;
		saveBoolean("$use-wifi-direct$", useWifiDirect);
	}
	
	public final void callPhone(int requestCode, String title, String phone) {
		// Spaces are stripped, so 12 34 becomes tel:1234, and a null phone gives a bare tel: URI.
		// Nothing is dialled here; tapping the notification starts the call.
		final String uri = phone == null ? "tel:" : "tel:" + phone.replaceAll(" ", "");
		final Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(uri));
		
		showNotification(requestCode, title, phone, intent);
	}

	public final void sendSms(int requestCode, String title, String text) {
		// text only appears in the notification; the SMS intent carries no recipient or body.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"));

		showNotification(requestCode, title, text, intent);
	}

	/**
	 * requestCode is the notification id, so a second notification with the same code replaces the
	 * first. Auto-cancel removes it when tapped.
	 */
	private void showNotification(int requestCode, String title, String text, Intent intent) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		
		final Notification n = builder.getNotification();
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(requestCode, n);
	}

	public final void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
		saveLong("device-id", this.deviceId);
	}

	public final long getRegisteredDeviceId() {
		return deviceId;
	}

	public final void setLastConnectedDeviceId(long lastConnectedDeviceId) {
		this.lastConnectedDeviceId = lastConnectedDeviceId;
		saveLong("$last-connected-device-id-key$", this.lastConnectedDeviceId);
	}

	public final long getLastConnectedDeviceId() {
		return lastConnectedDeviceId;
	}

	public final void setLastConnectedMac(String lastConnectedMac) {
		this.lastConnectedMac = lastConnectedMac;
		saveString("$last-connected-device-mac$", lastConnectedMac);
	}

	public final void scheduleWifiDirectCheck(final ConnectionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Linked criteria is null");
		}
		
		// Seven seconds later it offers Wi-Fi Direct, unless the mode selection is showing, the
		// callback is busy, Wi-Fi Direct is already in use or the platform is below API 14.
		// Calling again restarts the seven seconds.
		scheduleTask("$wifi-direct-if-not-linked-after-timeout$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				if (getAppFace() != BlockScreen.APP_FACE_SELECT && !callback.isBusy()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
							&& !isUseWifiDirect()) {
						final Spanned message = Html.fromHtml(getString(R.string.use_wifi_direct));
						showMessageDialog(message, new WifiDirectAction(),
								new WifiDirectDeclineAction());
					}
				}
			}
		}), 7, TimeUnit.SECONDS);
	}
	
	public final void cancelWifiDirectCheck() {
		cancelTask("$wifi-direct-if-not-linked-after-timeout$");
	}

	public final void schedulePendingUpnpStop() {
		// Seven seconds later stops the UPnP service, but only if the mode selection is still
		// showing; a mode change in between keeps it running.
		scheduleTask("$pending-stop-of-upnp-service$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public final void run() {
				if (getAppFace() == BlockScreen.APP_FACE_SELECT) {
					final AndroidUpnpServiceImpl service = getService(AndroidUpnpServiceImpl.class);
					if (service != null) {
						service.stop();
					}
				}
			}
		}), 7, TimeUnit.SECONDS);
	}
	
	public final void startWifiDirect(final ConnectionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Linked criteria is null");
		}
		
		if (!WifiP2pConnector.isSupported()) {
			Clog.i(logTag, "Wifi direct not supported.");
		} else {
			// Creates the adapter with the parents-side flag and both remembered MACs, then checks
			// every three minutes whether to refresh peers.
			wifiDirectAdapter = WifiP2pConnector.createAdapter(this, callback,
					appFace == BlockScreen.PARENTS_BLOCK, lastConnectedMac, lastWifiDirectMac);
			scheduleRepeatingTask("$wifi-direct-adapter-refresh$", RunnableWrapper.wrap(new Runnable() {
				@Override
				public final void run() {
					if (!callback.isBusy()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
								&& isUseWifiDirect()) {
							if (wifiDirectAdapter == null) {
								Clog.w(logTag, "wifi-direct-adapter-is-null");
							} else if (System.currentTimeMillis() - wifiDirectRefreshTime
									>= TimeUnit.SECONDS.toMillis(60)) {
								WifiP2pConnector.refreshPeers(wifiDirectAdapter);
								wifiDirectRefreshTime = System.currentTimeMillis();
							}
						}
					}
				}
			}), 3, TimeUnit.MINUTES);
		}
	}

	public final void refreshWifiDirect() {
		// Shares the 60-second gap with the refresh task, so rapid calls discover peers at most
		// once a minute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && useWifiDirect
				&& wifiDirectAdapter != null && System.currentTimeMillis()
						- wifiDirectRefreshTime >= TimeUnit.SECONDS.toMillis(60)) {
			WifiP2pConnector.discoverPeers(wifiDirectAdapter);
			wifiDirectRefreshTime = System.currentTimeMillis();
		}
	}
	
	public final void stopWifiDirect() {
		if (!WifiP2pConnector.isSupported()) {
			Clog.i(logTag, "Wifi direct not supported.");
		} else {
			// Remembers the MAC of a connected peer, if any, before the adapter is released and
			// the refresh task stopped.
			final String currentDeviceMac = WifiP2pConnector.getConnectedDeviceMac(wifiDirectAdapter);
			if (currentDeviceMac != null && !currentDeviceMac.isEmpty()) {
				lastWifiDirectMac = currentDeviceMac;
				saveString("$last-connected-device-mac$", lastWifiDirectMac);
			}
			
			WifiP2pConnector.release(wifiDirectAdapter);
			cancelTask("$wifi-direct-adapter-refresh$");
		}
	}

	public final void setBabyPowerPercent(float babyPowerPercent) {
		// Writes only when the value changes, and the float comparison is exact.
		if (this.babyPowerPercent != babyPowerPercent) {
			this.babyPowerPercent = babyPowerPercent;
			
			final android.content.SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putFloat("$baby-block-power-pct$", babyPowerPercent);
			editor.commit();
		}
	}
	
	public final float getBabyPowerPercent() {
		return babyPowerPercent;
	}

	public final void setBabyPowerConnected(boolean babyPowerConnected) {
		// Saved to preferences, but onCreate resets it to false instead of reading it back.
		if (this.babyPowerConnected != babyPowerConnected) {
			saveBoolean("$baby-block-power-connected$", babyPowerConnected);
			this.babyPowerConnected = babyPowerConnected;
		}
	}

	public final boolean isBabyPowerConnected() {
		return babyPowerConnected;
	}
	
	public final void setMicMuted(boolean micMuted) {
		if (this.micMuted != micMuted) {
			saveBoolean("$mic-redirector-sound-muted$", micMuted);
			this.micMuted = micMuted;
		}
	}
	
	public final boolean isMicMuted() {
		return micMuted;
	}

	public final void setRingtoneOnDisconnect(boolean ringtoneOnDisconnect) {
		if (this.ringtoneOnDisconnect != ringtoneOnDisconnect) {
			saveBoolean("$ringtone_on_disconnect$", ringtoneOnDisconnect);
			this.ringtoneOnDisconnect = ringtoneOnDisconnect;
		}
	}
	
	public final boolean isRingtoneOnDisconnect() {
		return ringtoneOnDisconnect;
	}

	/**
	 * The link to the other phone was lost (the cricket is armed): a restart of the link is pending.
	 */
	public final void markRemoteDisconnected() {
		setRestartPending(true);
	}

	public final void setRemoteConnected(boolean remoteConnected) {
		// A connected remote clears the pending restart; a lost one sets it.
		setRestartPending(!remoteConnected);
	}

	/**
	 * Every save* commits at once, so the settings are already stored.
	 */
	public final void saveSettings() {
	}

	/**
	 * The settings are read from the preferences where they are used; nothing holds a copy.
	 */
	public final void notifySettingsChanged() {
	}

	/**
	 * Settings go to the server unless the connection type is Wi-Fi only.
	 */
	public final boolean isCloudSyncEnabled() {
		return getConnectionType() != SyncMode.WIFI_ONLY;
	}

	/**
	 * The handle the server stores the device under is its device id.
	 */
	public final void setHandle(long handle) {
		// Goes through setDeviceId, so the handle is persisted under device-id at once.
		setDeviceId(handle);
	}

	public final boolean isRestartPending() {
		return restartPending;
	}

	public final void setRestartPending(boolean restartPending) {
		this.restartPending = restartPending;
	}
}

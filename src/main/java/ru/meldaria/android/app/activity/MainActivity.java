/*
 * MainActivity runs the app's main screen: a header and a footer fragment, plus a body fragment
 * chosen from the application's current app face and parents-block tab. onCreate works out the
 * sign-up email, prepares the camera surfaces and sends a crash report from a previous run. It
 * also schedules deferred work (review prompt, settings fetch, device registration, heavy init
 * with a settings receiver and interstitial ad, repeating ad display) and switches Wi-Fi on.
 * onStart, the settings broadcast and the back key all end in refreshScreen, which starts the
 * matching service, stops the other and swaps the body through showBodyFragment on the main
 * looper. Most shared state lives in MeldariaApplication; onDestroy unregisters receivers and
 * turns Wi-Fi off again if it was off at creation.
 */
package ru.meldaria.android.app.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;
import mobi.melmevia.bm.model.DeviceRecord;
import mobi.melmevia.bm.model.DeviceSettings;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.fragment.BabyBlockFragment;
import ru.meldaria.android.app.fragment.FirstScreenFragment;
import ru.meldaria.android.app.fragment.MainFooterFragment;
import ru.meldaria.android.app.fragment.MainHeaderFragment;
import ru.meldaria.android.app.fragment.ParentsBlockAlertFragment;
import ru.meldaria.android.app.fragment.ParentsBlockFragment;
import ru.meldaria.android.app.fragment.ParentsBlockSettingsFragment;
import ru.meldaria.android.app.fragment.ParentsCameraFragment;
import ru.meldaria.android.app.fragment.SleepChartFragment;
import ru.meldaria.android.app.fragment.StatFragment;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.image.RunnableWrapper;
import ru.meldaria.android.app.image.StorageWriter;
import ru.meldaria.android.app.image.TaskCallback;
import ru.meldaria.android.app.image.TaskScheduler;
import ru.meldaria.android.app.receiver.BaseReceiver;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SettingsMode;
import ru.meldaria.model.Tab;

public class MainActivity extends BaseActivity {

	/**
	 * 3,600,000 ms, the default timeout before the negative-review prompt in onCreate.
	 */
	public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
	/**
	 * 86,400,000 ms.
	 */
	public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

	// ^Static Final Vars........................................................

	static final String TAG = FormatUtils.logTag(MainActivity.class);

	/**
	 * True between onSaveInstanceState and the next onStart, onResume, onRestart or
	 * onRestoreInstanceState; volatile so a read from another thread sees the latest write.
	 */
	private volatile boolean stateSaved;

	/**
	 * Unregistered in onDestroy when non-null.
	 */
	private BaseReceiver pendingReceiver;
	/**
	 * Built lazily by the heavy-init task on a background thread under a lock on the activity, and
	 * unregistered in onDestroy.
	 */
	private BaseReceiver settingsReceiver;

	/**
	 * Is wifi enabled then startup application
	 */
	private boolean wifiWasEnabled;

	/**
	 * Is heavy loading was started ?
	 */
	private boolean heavyInitDone;

	/**
	 * App face seen at the end of the previous refreshScreen; a change from it cancels the cricket
	 * alert.
	 */
	private BlockScreen lastAppFace;

	// ^Variables
	// ----------------------------------------------------------------------------------

	private final class SignUpState {
		/**
		 * Candidate sign-up email, taken from stored preferences or a Google account in onCreate.
		 */
		String email;
		/**
		 * Whether a Google account backs the email; with a stored email it is true only when an
		 * account name matches it ignoring case.
		 */
		boolean hasAccount;
		/**
		 * Read from application preferences once, when the object is built, defaulting to false.
		 */
		boolean autoSignInBreak = ((MeldariaApplication) MainActivity.this.getApplicationContext())
				.loadBoolean("is_auto_sign_in_up_user_break", false);

		private SignUpState() {
		}
	}

	/**
	 * Created only on the first-sign-up path of onCreate; stays null otherwise.
	 */
	private SignUpState signUpState;

	/** The interstitial ad. */
	InterstitialAd interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this activity with the application first, so later lookups of the current
		// activity find it during the rest of creation.
		super.onCreate(savedInstanceState);
		((MeldariaApplication) getApplicationContext())
				.setCurrentActivity(this);

		setTransparentWindow();

		// This flag is still set on the first launch because onStart clears it only after onCreate
		// has run.
		if (((MeldariaApplication) getApplicationContext())
				.loadBooleanDefault("first-sign-up")) {
			if (signUpState == null) {
				signUpState = new SignUpState();
			}

			// A fresh SignUpState has a null email, so the lookup below always runs when the
			// object was just created.
			if (signUpState.email == null
					|| (!Patterns.EMAIL_ADDRESS.matcher(signUpState.email)
							.find())) {
				Account[] accounts = AccountManager.get(this).getAccountsByType(
						"com.google");
				signUpState.hasAccount = accounts.length > 0;

				String storedEmail = ((MeldariaApplication) getApplicationContext())
						.loadString("user_name_editor", "");
				// Zero accounts give "", one gives its name, several give the last one; with
				// accounts a@x and b@y the name is b@y.
				String accountName = (accounts.length == 0) ? ""
						: (accounts.length == 1) ? accounts[0].name
								: accounts[accounts.length - 1].name;
				// A stored email that fully matches the pattern wins over the account name.
				if (Patterns.EMAIL_ADDRESS.matcher(storedEmail).matches()) {
					signUpState.email = storedEmail;
					signUpState.hasAccount = hasAccountEmail(accounts,
							signUpState);
				} else if (accountName == null) {
					signUpState.email = "";
					signUpState.hasAccount = false;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(accountName).find()) {
					signUpState.email = "";
					signUpState.hasAccount = false;
				} else {
					signUpState.email = accountName;
					signUpState.hasAccount = true;
				}
			}
		} else {
			// On later launches the parents block is asked to stop unless a stop is already
			// pending.
			if (((MeldariaApplication) getApplicationContext()).getAppFace() == BlockScreen.PARENTS_BLOCK
					&& !((MeldariaApplication) getApplicationContext())
							.isStopRequested()) {
				((MeldariaApplication) getApplicationContext()).requestStop();
			}
		}
		setContentView(R.layout.main_screen);
		// The back-camera surface is set up when at least one camera exists and the front one only
		// when there are two or more; both get RGBA_8888, 640x480 and stay invisible.
		if (Camera.getNumberOfCameras() > 0) {
			SurfaceView backCameraVideoSurface = (SurfaceView) findViewById(R.id.main_header_fragment_$back_cam$_surface_view);
			SurfaceHolder backCameraSurface = backCameraVideoSurface.getHolder();
			backCameraSurface.setFormat(PixelFormat.RGBA_8888);
			backCameraSurface.setFixedSize(640, 480);
			backCameraVideoSurface.setVisibility(View.INVISIBLE);
		}
		if (Camera.getNumberOfCameras() > 1) {
			SurfaceView frontCameraVideoSurface = (SurfaceView) findViewById(R.id.main_header_fragment_$front_cam$_surface_view);
			SurfaceHolder frontCameraSurface = frontCameraVideoSurface.getHolder();
			frontCameraSurface.setFormat(PixelFormat.RGBA_8888);
			frontCameraSurface.setFixedSize(640, 480);
			frontCameraVideoSurface.setVisibility(View.INVISIBLE);
		}
		
		// Hide keyboard
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The intent may carry the exception and stack trace from a crash in the previous run; if
		// so, a report is mailed and saved locally.
		Intent caller = getIntent();
		String uncaughtException = caller.getStringExtra("uncaughtException");
		if (uncaughtException != null) {
			Clog.d(TAG, "has-uncaught-exception-in-previous-life-cycle");
			String stacktrace = caller.getStringExtra("stacktrace");
			int userId = ((MeldariaApplication) getApplicationContext())
					.loadInt("$user-id$", 0);
			long deviceId = ((MeldariaApplication) getApplicationContext())
					.loadLong("$device-id$", 0);
			String deviceName = DeviceUtils.getDeviceName(
					getApplicationContext());
			// Report body: build info, a blank line, the exception text, a blank line, then the
			// stack trace.
			StringBuilder message = new StringBuilder(
					DeviceUtils.getBuildInfo());
			message.append('\n');
			message.append('\n');
			message.append(uncaughtException);
			message.append('\n');
			message.append('\n');
			message.append(stacktrace);
			// For user 12 and device 345 the subject reads "EXCEPTION FROM [12][345]" followed by
			// the device name.
			String subj = String.format("EXCEPTION FROM [%s][%s] %s", userId,
					deviceId, deviceName);
			TaskScheduler.sendEmailEvent(
					(MeldariaApplication) getApplicationContext(),
					"errors@reports.example", subj, message.toString());
			Clog.d(TAG, "store-error-into-local-folder-if-it-possible");
			// Writes the raw stack trace to "e.last.txt" through StorageWriter.
			new StorageWriter((MeldariaApplication) getApplicationContext())
					.saveToStorage(stacktrace.getBytes(), "e.last.txt");

		}
		((MeldariaApplication) getApplicationContext()).restoreDebugMode(caller);

		// The review prompt is scheduled until it has been shown once.
		if (((MeldariaApplication) getApplicationContext())
				.loadBoolean("$not-showed-negative-review-filter$", true)) {
			// With no stored install time, the default is now, so elapsed is about 0 and the full
			// timeout is used.
			Date touchTime = ((MeldariaApplication) getApplicationContext())
					.loadDate("$installation-touch-timestamp$", new Date());
			long elapsed = System.currentTimeMillis() - touchTime.getTime();
			long timeout = ((MeldariaApplication) getApplicationContext())
					.loadLong("$show-negative-review-filter-timeout$",
							ONE_HOUR_MILLIS);
			// Remaining wait, floored at zero: with a timeout of 3,600,000 and 1,000,000 elapsed
			// the delay is 2,600,000; with 5,000,000 elapsed it is 0.
			long delay = (elapsed < timeout) ? timeout - elapsed : 0;

			((MeldariaApplication) getApplicationContext()).scheduleTask(
					"$show_negative_review_filter_task_id$",
					RunnableWrapper.wrap(new Runnable() {

						@Override
						public void run() {
							// The prompt is skipped on the baby block; the flag stays true then,
							// so the next onCreate schedules it again.
							if (((MeldariaApplication) getApplicationContext())
									.getAppFace() != BlockScreen.BABY_BLOCK) {
								Intent activity = new Intent(MainActivity.this,
										NegativeReviewFilterActivity.class);
								startActivity(activity);
								((MeldariaApplication) getApplicationContext())
										.saveBoolean(
												"$not-showed-negative-review-filter$",
												false);
							}
						}
					}), delay, TimeUnit.MILLISECONDS);
		}

		// Fetch settings and register device if needed
		fetchSettings(3, TimeUnit.SECONDS);
		// Settings fetch fires after 3 s and registration after 7 s; each reschedules itself on
		// error.
		registerDevice(7, TimeUnit.SECONDS);

		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Records the Wi-Fi state before forcing it on, so onDestroy can restore it.
		wifiWasEnabled = wifiMgr.isWifiEnabled();
		if (!wifiMgr.isWifiEnabled()) {
			wifiMgr.setWifiEnabled(true);
		}

		((MeldariaApplication) getApplicationContext())
				.clearTrialStop();

		((MeldariaApplication) getApplicationContext()).scheduleTask("$heavy-initialization-task$", RunnableWrapper.wrap(new Runnable() {
			@Override
			public void run() {
				// heavyInitDone keeps the work to one run per activity instance.
				if (!heavyInitDone) {
					((MeldariaApplication) getApplicationContext()).isSupported();
					// Double-checked under the activity lock, so only one receiver is built even
					// if this task overlaps another thread.
					if (settingsReceiver == null) {
						synchronized (MainActivity.this) {
							if (settingsReceiver == null) {
								settingsReceiver = new BaseReceiver() {
									@Override
									public void onReceive(Context context, Intent intent) {
										final String settingsAction = "ru.meldaria.action.SETTINGS";
										if (intent != null && settingsAction.equals(intent.getAction())) {
											Bundle params = intent.getExtras();
											if (params != null) {
												// Only the "app_face" extra is acted on, and the
												// loop stops at the first match; a name that
												// fromName does not map to a screen leaves the face
												// unchanged.
												for (String key : params.keySet()) {
													if ("app_face".equals(key)) {
														final BlockScreen screen = BlockScreen.fromName(params.getString(key));
														if (screen != null) {
															// The face change and refresh touch views, so they
															// are posted to the UI thread.
															MainActivity.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	((MeldariaApplication) getApplicationContext()).setAppFace(screen);
																	refreshScreen();
																}
															});
														}
														break;
													}
												}
											}
										}
									}
								};
								// Only this app's own broadcasts reach the receiver (before Android 13: apps signed with its key).
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									registerReceiver(settingsReceiver, new IntentFilter("ru.meldaria.action.SETTINGS"), Context.RECEIVER_NOT_EXPORTED);
								} else {
									registerReceiver(settingsReceiver, new IntentFilter("ru.meldaria.action.SETTINGS"), "mobi.melmevia.bm.permission.SETTINGS", null);
								}
							}
						}
					}
					// The ad object is created on the UI thread; its first load is scheduled 10 s
					// later.
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Create the interstitial.
								interstitialAd = new InterstitialAd(
										MainActivity.this);
								interstitialAd
										.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
								((MeldariaApplication) getApplicationContext()).scheduleTask("init-load-ad", RunnableWrapper.wrap(new Runnable() {
									@Override
									public void run() {
										loadAd();
									}
								}), 10, TimeUnit.SECONDS);
							} catch (Throwable e) {
								Clog.e(TAG, e);
							}
						}
					});

					// Set right after posting, so the ad may not exist yet when the flag becomes
					// true.
					heavyInitDone = true;
				}
			}
		}), 30, TimeUnit.SECONDS);

		// Without access, a repeating task with a 3-minute interval tries to show the
		// interstitial; it cancels itself once access is granted.
		if (!((MeldariaApplication) getApplicationContext()).hasAccess()) {
			((MeldariaApplication) getApplicationContext()).scheduleRepeatingTask(
					"$add-roller-task-tag$", RunnableWrapper.wrap(new Runnable() {
						@Override
						public void run() {
							if (((MeldariaApplication) getApplicationContext())
									.hasAccess()) {
								((MeldariaApplication) getApplicationContext())
										.cancelTask("$add-roller-task-tag$");
							} else {
								// Posted to the main looper, so the nested runOnUiThread below
								// runs its body at once.
								new Handler(getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										// Ads are shown only on the parents block.
										if (((MeldariaApplication) getApplicationContext())
												.getAppFace() == BlockScreen.PARENTS_BLOCK) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														if (interstitialAd == null) {
															Clog.w(TAG,
																	"can-not-show-ad[interstitial is null]");
														} else if (!interstitialAd.isLoaded()) {
															Clog.w(TAG,
																	"can-not-show-ad[interstitial not loaded]");
														} else {
															interstitialAd
																	.show();
														}
													} catch (Throwable e) {
														Clog.e(TAG, e);
													}
												}
											});
											// Requests a fresh ad after each attempt so the next
											// tick has one loaded.
											loadAd();
										}
									}
								});
							}
						}
					}), 3, TimeUnit.MINUTES);
		}
	}

	/**
	 * Load new ad from adMob.
	 */
	public void loadAd() {
		// Runs on the UI thread; if interstitialAd is still null, the resulting exception is
		// caught and logged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long timestamp = System.currentTimeMillis();
				Clog.d(TAG, "load-ad");
				try {
					AdRequest adRequest = new AdRequest.Builder()
							.build();
					interstitialAd.loadAd(adRequest);
					// Logs how many milliseconds the loadAd call took.
					Clog.da(TAG, "load-ad-request[", System.currentTimeMillis() - timestamp, "ms]");
				} catch (Throwable e) {
					Clog.e(TAG, e);
				}
			}
		});
	}

	/**
	 * Register device if needed.
	 */
	private void registerDevice(long delay, TimeUnit unit) {
		// Skipped once a registration has succeeded and saved the flag as false.
		if (((MeldariaApplication) getApplicationContext()).loadBoolean("$not-registered-device$", true)) {
			((MeldariaApplication) getApplicationContext()).scheduleTask("$register-device-task-tag$", RunnableWrapper.wrap(new Runnable() {
				@Override
				public void run() {
					TaskScheduler.registerDevice((MeldariaApplication) getApplicationContext(), new TaskCallback() {
						@Override
						public void onResult(Object result) {
							if (!(result instanceof DeviceSettings)) {
								Clog.e(TAG, "can-not-get-device[return value not JDevice]");
							} else {
								DeviceRecord device = (DeviceRecord) result;
								long deviceId = device.getDeviceId();
								long lastConnectedId = device.getLastConnectedId();
								((MeldariaApplication) getApplicationContext()).setDeviceId(deviceId);
								// The last connected device id is taken from the server only when
								// none is set locally (0).
								if (((MeldariaApplication) getApplicationContext()).getLastConnectedDeviceId() == 0) {
									((MeldariaApplication) getApplicationContext()).setLastConnectedDeviceId(lastConnectedId);
								}
								((MeldariaApplication) getApplicationContext()).saveBoolean("$not-registered-device$", false);
								// the parents' service runs only on the parents phone
								ParentsBlockService parentsService = ((MeldariaApplication) getApplicationContext()).getService(ParentsBlockService.class);
								// The service is null unless the parents block has started it.
								if (parentsService != null) {
									parentsService.requestDeviceInfo();
								}
							}
						}

						@Override
						public void onError() {
							// On failure the whole registration is retried after one hour.
							registerDevice(1, TimeUnit.HOURS);
						}
					}, DeviceUtils.getIdentity(getApplicationContext()));
				}
			}), delay, unit);
		}
	}

	/**
	 * Static, so the limit is shared by every MainActivity instance in the process: the
	 * pre-decrement lets values 4 down to 0 pass, giving five attempts, and -1 stops further
	 * fetches.
	 */
	private static int settingsFetchesLeft = 5;

	/**
	 * Fetch settings from server.
	 */
	private void fetchSettings(long delay, TimeUnit unit) {
		// Both checks must pass; once settings have been saved, the counter is no longer
		// decremented.
		if (((MeldariaApplication) getApplicationContext()).loadBoolean("$not-get-settings-from-server$", true) && --settingsFetchesLeft >= 0) {
			((MeldariaApplication) getApplicationContext()).scheduleTask("$get_settings_from_server_task_tag$", RunnableWrapper.wrap(new Runnable() {
				@Override
				public void run() {
					TaskScheduler.getDevice((MeldariaApplication) getApplicationContext(), new TaskCallback() {
						@Override
						public void onResult(Object result) {
							if (!(result instanceof DeviceSettings)) {
								Clog.e(TAG, "can-not-get-device[return value not JDevice]");
							} else {
								DeviceSettings device = (DeviceSettings) result;
								long deviceId = device.getId();
								((MeldariaApplication) getApplicationContext()).setDeviceId(deviceId);
								if (device.getVibrationOnMotion() != null) {
									((MeldariaApplication) getApplicationContext()).saveBoolean("$notification-settings-vibration-enabled$", device.getVibrationOnMotion());
								}
								// The alert phone number is taken from the server only when none
								// is stored locally.
								if ("".equals(((MeldariaApplication) getApplicationContext()).loadString("$settings-activity-alert-phone-number$", "")) && device.getAlertPhoneNumber() != null) {
									((MeldariaApplication) getApplicationContext()).saveString("$settings-activity-alert-phone-number$", device.getAlertPhoneNumber());
								}
								// Each server field overwrites the local value only when it is
								// non-null, so absent fields keep their local settings.
								if (device.getCryDetectorSensitivityDelta() != null) {
									((MeldariaApplication) getApplicationContext()).saveInt("$cry-detector-sensitivity-delta$", device.getCryDetectorSensitivityDelta());
								}
								if (device.getNoiseDetectorSensitivityDelta() != null) {
									((MeldariaApplication) getApplicationContext()).saveInt("$noise-detector-sensitivity-delta$", device.getNoiseDetectorSensitivityDelta());
								}
								if (device.getMotionDetectorSensitivityDelta() != null) {
									((MeldariaApplication) getApplicationContext()).saveInt("$motion-detector-sensitivity-delta$", device.getMotionDetectorSensitivityDelta());
								}
								if (device.getRingtoneOnCry() != null) {
									((MeldariaApplication) getApplicationContext()).saveBoolean("$ringtone-on-cry$", device.getRingtoneOnCry());
								}
								if (device.getVideoMode() != null) {
									((MeldariaApplication) getApplicationContext()).saveString("$video-mode$", device.getVideoMode());
								}
								if (device.getBellOnMotion() != null) {
									((MeldariaApplication) getApplicationContext()).saveBoolean("$bell-on-motion$", device.getBellOnMotion());
								}
								if (device.getRingtoneOnMotion() != null) {
									((MeldariaApplication) getApplicationContext()).saveBoolean("$ringtone-on-motion$", device.getRingtoneOnMotion());
								}

								((MeldariaApplication) getApplicationContext()).saveBoolean("$not-get-settings-from-server$", false);
							}
						}

						@Override
						public void onError() {
							// Retries after one minute, until settingsFetchesLeft runs out.
							fetchSettings(1, TimeUnit.MINUTES);
						}
					});
				}
			}), delay, unit);
		}
	}

	/**
	 * Posts the swap to the main looper: it returns early if the same instance is already the
	 * body, hides the header, replaces the body under a fixed tag, then runs viewSetup 200 ms
	 * later to show the views this screen needs.
	 */
	private void showBodyFragment(final Fragment fragment,
			final Runnable viewSetup) {
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Fragment curr = getSupportFragmentManager().findFragmentByTag("main_body_fragment_tag");
					if (curr == fragment) {
						return;
					}
					try {
						MainHeaderFragment header = (MainHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.main_header);
						FragmentTransaction t = getSupportFragmentManager().beginTransaction();
						if (curr != null) {
							// The outgoing body view is hidden at once rather than waiting for the
							// transaction to take effect.
							View fragmentView = curr.getView();
							if (fragmentView != null) {
								fragmentView
										.setVisibility(View.INVISIBLE);
							}
						}
						// The header is hidden in the same transaction; the viewSetup runnables
						// show it again when a screen needs it.
						t.hide(header);
						t.replace(R.id.main_body_fragment_placeholder,
								fragment,
								"main_body_fragment_tag");
						t.show(fragment);
						t.commit();
						new Handler(getMainLooper()).postDelayed(
								viewSetup,
								200);
					} catch (IllegalStateException e) {
						Clog.wtf(TAG, e);
						Handler h = new Handler(getMainLooper());
						h.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
					}
				} catch (Throwable e) {
					Clog.wtf(TAG, e);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		// Cleared before anything else in onStart.
		stateSaved = false;
		Clog.d(TAG, "start-main-activity");
		super.onStart();
		((MeldariaApplication) getApplicationContext()).resumeFromShutdown();
		// First launch forces the face-selection screen, then clears the flag so this happens
		// once.
		if (((MeldariaApplication) getApplicationContext())
				.loadBooleanDefault("first-sign-up")) {
			((MeldariaApplication) getApplicationContext())
					.setAppFace(BlockScreen.APP_FACE_SELECT);

			// Remove special case of first launch
			((MeldariaApplication) getApplicationContext()).saveBoolean(
					"first-sign-up", false);
		}
		// Builds the screen for the current face before the touch listener and orientation are
		// set.
		refreshScreen();
		findViewById(R.id.main).setOnTouchListener(
				new View.OnTouchListener() {
					// Returns false, so touches still reach the views.
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						return false;
					}
				});

		// Orientation stays fixed, with no sensor-driven rotation.
		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before super.onDestroy; Wi-Fi is switched off afterwards only
		// if it was off when this activity was created.
		if (settingsReceiver != null) {
			unregisterReceiver(settingsReceiver);
		}
		if (pendingReceiver != null) {
			unregisterReceiver(pendingReceiver);
		}
		((MeldariaApplication) getApplicationContext())
				.setCurrentActivity(null);

		super.onDestroy();
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiWasEnabled) {
			wifiMgr.setWifiEnabled(false);
		}
	}

	/**
	 * Refresh all fragments on screen.
	 */
	public void refreshScreen() {
		// Each face starts its own service and stops the other; a body fragment is replaced only
		// when its marker view is not already inside the placeholder, so repeated calls do not
		// rebuild the screen.
		switch (((MeldariaApplication) getApplicationContext()).getAppFace()) {
		case BABY_BLOCK:
			((MeldariaApplication) getApplicationContext())
					.stopServiceOf(ParentsBlockService.class);
			((MeldariaApplication) getApplicationContext())
					.startServiceOf(BabyBlockService.class);
			switch (((MeldariaApplication) getApplicationContext())
					.getSettingsMode()) {
			// The baby block shows the media/settings body or its own fragment, depending on the
			// settings mode.
			case SettingsMode.MEDIA:
				showMediaFragment();
				break;
			case SettingsMode.BABY_BLOCK:
				View holder = findViewById(R.id.main_body_fragment_placeholder);
				if (holder != null
						&& holder.findViewById(R.id.baby_block_fragment_$container$_relative_layout) == null) {
					Clog.d(TAG, "show-baby-block-fragment");
					showBodyFragment(new BabyBlockFragment(),
							new Runnable() {
								@Override
								public void run() {
									findViewById(
											R.id.main_footer)
											.setVisibility(
													View.VISIBLE);
									findViewById(
											R.id.main_header)
											.setVisibility(
													View.VISIBLE);
								}
							});
				}
				break;
			default:
				break;
			}
			break;
		// The parents block starts the trial-stop countdown before starting its service; onCreate
		// cleared it earlier through clearTrialStop.
		case PARENTS_BLOCK:
			((MeldariaApplication) getApplicationContext())
					.startTrialStop();
			((MeldariaApplication) getApplicationContext())
					.stopServiceOf(BabyBlockService.class);
			((MeldariaApplication) getApplicationContext())
					.startServiceOf(ParentsBlockService.class);
			switch (((MeldariaApplication) getApplicationContext())
					.getParentsBlockState()) {
			// The parents-block tab selects the body: NULL shows the main parents view, the others
			// show camera, sleep chart, settings or history.
			case NULL:
				View holderParents = findViewById(R.id.main_body_fragment_placeholder);
				if (holderParents != null
						&& holderParents
								.findViewById(R.id.parents_block_fragment_$container$_relative_layout) == null) {
					Clog.d(TAG, "show-parents-block-fragment");
					showBodyFragment(new ParentsBlockFragment(),
							new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.main_header)
											.setVisibility(View.VISIBLE);
									findViewById(R.id.main_footer)
											.setVisibility(View.VISIBLE);
								}
							});
				}
				break;
			case CAMERA:
				View holderCamera = findViewById(R.id.main_body_fragment_placeholder);
				if (holderCamera != null
						&& holderCamera
								.findViewById(R.id.video_view_fragment) == null) {
					Clog.d(TAG, "show-video-view-fragment");
					showBodyFragment(new ParentsCameraFragment(),
							new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.main_footer)
											.setVisibility(View.VISIBLE);
									// Uses findView from the base activity instead of
									// findViewById.
									View videoView = findView(R.id.video_view);
									if (videoView == null) {
										Clog.w(TAG,
												"video-view-not-found");
									} else {
										videoView
												.setVisibility(View.VISIBLE);
										videoView.invalidate();
									}
								}
							});
				}
				break;
			case SLEEP_GRAPH:
				View holderSleepChart = findViewById(R.id.main_body_fragment_placeholder);
				if (holderSleepChart != null
						&& holderSleepChart
								.findViewById(R.id.sleep_chart_view) == null) {
					Clog.d(TAG, "show-sleep-chart-fragment");
					showBodyFragment(new SleepChartFragment(),
							new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.main_footer)
											.setVisibility(View.VISIBLE);
									View chartView = findViewById(R.id.sleep_chart_view);
									if (chartView == null) {
										Clog.w(TAG,
												"sleep-chart-view-not-found");
									} else {
										chartView
												.setVisibility(View.VISIBLE);
										chartView.invalidate();
									}
								}
							});
				}
				break;
			case SETTINGS:
				showMediaFragment();
				break;
			case HISTORY:
				View holderHistory = findViewById(R.id.main_body_fragment_placeholder);
				if (holderHistory != null
						&& holderHistory
								.findViewById(R.id.sleep_notes_fragment) == null) {
					Clog.d(TAG, "show-sleep-notes-fragment");
					showBodyFragment(new StatFragment(),
							new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.main_footer)
											.setVisibility(View.VISIBLE);
									View historyView = findViewById(R.id.history_view);
									if (historyView == null) {
										Clog.w(TAG,
												"history-view-not-found");
									} else {
										historyView
												.setVisibility(View.VISIBLE);
										historyView.invalidate();
									}
								}
							});
				}
				break;
			default:
				break;
			}
			break;
		// The selection screen stops both services and hides the footer entirely.
		case APP_FACE_SELECT:
			((MeldariaApplication) getApplicationContext())
					.stopServiceOf(BabyBlockService.class);
			((MeldariaApplication) getApplicationContext())
					.stopServiceOf(ParentsBlockService.class);
			View holder = findViewById(R.id.main_body_fragment_placeholder);
			if (holder != null
					&& holder
							.findViewById(R.id.app_face_selection_fragment) == null) {
				Clog.d(TAG, "show-app-face-selection-fragment");
				showBodyFragment(new FirstScreenFragment(),
						new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.main_footer)
										.setVisibility(View.GONE);
							}
						});
			}
			break;
		default:
			break;
		}
		// Asks the VM for a collection after the swap has been queued.
		System.gc();

		MainHeaderFragment header = (MainHeaderFragment) getSupportFragmentManager().findFragmentById(
				R.id.main_header);
		MainFooterFragment footer = (MainFooterFragment) getSupportFragmentManager().findFragmentById(
				R.id.main_footer);
		// Header and footer refresh now, before the posted fragment transaction has run.
		header.refreshHeader();
		footer.updateVisibility();

		// Runs on the first call (null) and on every face change: it cancels the cricket task,
		// stops its sound and clears the pending restart.
		if (lastAppFace == null || lastAppFace != ((MeldariaApplication) getApplicationContext()).getAppFace()) {
			((MeldariaApplication) getApplicationContext()).cancelTask("$cricket-task$");
			ParentsBlockAlertFragment.stopCricket();
			((MeldariaApplication) getApplicationContext()).setRestartPending(false);
		}

		// Remembered for the next call's comparison.
		lastAppFace = ((MeldariaApplication) getApplicationContext()).getAppFace();
	}

	/**
	 * Show settings fragment
	 */
	private void showMediaFragment() {
		// Shared by the baby block's media mode and the parents block's settings tab; skipped when
		// the media view is already shown.
		View holderMedia = findViewById(R.id.main_body_fragment_placeholder);
		if (holderMedia != null
				&& holderMedia
						.findViewById(R.id.media_view) == null) {
			Clog.d(TAG, "show-media-fragment");
			showBodyFragment(new ParentsBlockSettingsFragment(),
					new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.main_footer)
									.setVisibility(View.VISIBLE);
							View mediaView = findViewById(R.id.media_view);
							if (mediaView == null) {
								Clog.w(TAG,
										"media-view-not-found");
							} else {
								mediaView
										.setVisibility(View.VISIBLE);
								mediaView.invalidate();
							}
						}
					});
		}
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key while an action is pending cancels that fixed-id notification and
		// clears the pending state.
		if (((MeldariaApplication) getApplicationContext())
				.isPendingAction()) {
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager
					.cancel(636960158);
			((MeldariaApplication) getApplicationContext())
					.clearPendingAction();
		}
		super.onUserInteraction();
	}

	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing the activity.
		moveTaskToBack(true);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reapplies the RGBA_8888 window format once the window is attached.
		setTransparentWindow();
	}

	private void setTransparentWindow() {
		// Also called from onCreate before the content view is set.
		Window window = getWindow();
		int format = PixelFormat.RGBA_8888;
		window.setFormat(format);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: a tab other than NULL returns to NULL, NULL returns to face
		// selection, and face selection finishes the activity; other keys go to the superclass.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;
			switch (((MeldariaApplication) getApplicationContext())
					.getAppFace()) {
			case PARENTS_BLOCK:
				switch (((MeldariaApplication) getApplicationContext())
						.getParentsBlockState()) {
				case SETTINGS:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				case HISTORY:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				case NULL:
					((MeldariaApplication) getApplicationContext())
							.setAppFace(BlockScreen.APP_FACE_SELECT);
					break;
				case CAMERA:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				default:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				}
				refreshScreen();
				break;
			case BABY_BLOCK:
				switch (((MeldariaApplication) getApplicationContext())
						.getParentsBlockState()) {
				case SETTINGS:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				case HISTORY:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				case NULL:
					((MeldariaApplication) getApplicationContext())
							.setAppFace(BlockScreen.APP_FACE_SELECT);
					break;
				case CAMERA:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				default:
					((MeldariaApplication) getApplicationContext())
							.setParentsBlockState(Tab.NULL);
					break;
				}
				refreshScreen();
				break;
			case APP_FACE_SELECT:
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring state means the activity is live again, so the saved flag is cleared.
		stateSaved = false;
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10001 goes to the application's inventory helper; errors are logged and super is
		// still called.
		if (requestCode == 10001) {
			try {
				((MeldariaApplication) getApplicationContext()).getInventoryManager().getHelper().handleActivityResult(requestCode, resultCode, data);
			} catch (Throwable e) {
				Clog.wtf(TAG, e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Set before the framework saves state.
		stateSaved = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		Clog.d(TAG, "on-pause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		stateSaved = false;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		stateSaved = false;
		Clog.d(TAG, "on-resume");
		super.onResume();
	}

	private static boolean hasAccountEmail(
			final Account[] accounts,
			final SignUpState s) {
		// A null or empty array gives false; names are compared ignoring case, and a null email
		// matches nothing.
		if (accounts != null && accounts.length != 0) {
			for (final Account a : accounts) {
				if (a.name.equalsIgnoreCase(s.email)) {
					return true;
				}
			}
		}

		return false;
	}
}

package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.mivetra.Clog;

/**
 * Device, network, battery and package facts, read from the platform.
 */
public final class DeviceUtils {
	private static final String TAG = logTag(DeviceUtils.class);

	/** getConnectionType: ConnectivityManager.TYPE_WIFI and the (hidden) TYPE_WIFI_P2P. */
	public static final int WIFI = ConnectivityManager.TYPE_WIFI;
	public static final int WIFI_DIRECT = 13;

	/** getNetworkType: state of the mobile data network. */
	public static final int MOBILE_NETWORK_DISCONNECTED = 0;
	public static final int MOBILE_NETWORK_CONNECTED = 1;
	public static final int MOBILE_NETWORK_CONNECTING = 2;

	/** getWifiApState: WifiManager's (hidden) hotspot states. */
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;

	private DeviceUtils() {
	}

	public static boolean isOnline(Context context) {
		final NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getConnectionType(Context context) {
		final NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	public static int getNetworkType(Context context) {
		final NetworkInfo info = getConnectivityManager(context).getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		if (info == null) {
			return MOBILE_NETWORK_DISCONNECTED;
		}
		if (info.isConnected()) {
			return MOBILE_NETWORK_CONNECTED;
		}
		return info.isConnectedOrConnecting() ? MOBILE_NETWORK_CONNECTING
				: MOBILE_NETWORK_DISCONNECTED;
	}

	public static boolean isWifiConnected(Context context) {
		final NetworkInfo info = getConnectivityManager(context).getNetworkInfo(
				ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isWifiEnabled(Context context) {
		return getWifiManager(context).isWifiEnabled();
	}

	/**
	 * SSID of the Wi-Fi network connected to, without the quotes Android adds; null if none.
	 */
	public static String getWifiSsid(Context context) {
		final WifiInfo info = getWifiManager(context).getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return null;
		}
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * The saved configuration of the Wi-Fi network connected to, or null.
	 */
	public static WifiConfiguration getWifiConfiguration(Context context) {
		final WifiManager wifiManager = getWifiManager(context);
		final WifiInfo info = wifiManager.getConnectionInfo();
		final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		if (info != null && networks != null) {
			for (WifiConfiguration network : networks) {
				if (network.networkId == info.getNetworkId()) {
					return network;
				}
			}
		}
		return null;
	}

	/**
	 * The hotspot state (hidden API); WIFI_AP_STATE_DISABLED when it can not be read.
	 */
	public static int getWifiApState(Context context) {
		try {
			final Object state = WifiManager.class.getMethod("getWifiApState").invoke(
					getWifiManager(context));
			return (Integer) state;
		} catch (Throwable error) {
			Clog.d(TAG, "can-not-get-wifi-ap-state[", String.valueOf(error), "]");
			return WIFI_AP_STATE_DISABLED;
		}
	}

	/**
	 * The hotspot configuration (hidden API), or null.
	 */
	public static WifiConfiguration getWifiApConfiguration(Context context) {
		try {
			return (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration")
					.invoke(getWifiManager(context));
		} catch (Throwable error) {
			Clog.d(TAG, "can-not-get-wifi-ap-configuration[", String.valueOf(error), "]");
			return null;
		}
	}

	/**
	 * The Wi-Fi IPv4 address, else that of the first other interface up, as a dotted string; null
	 * without one.
	 */
	public static String getIpAddress(Context context) {
		final WifiInfo info = getWifiManager(context).getConnectionInfo();
		final int ip = info == null ? 0 : info.getIpAddress();
		if (ip != 0) {
			return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
					+ ((ip >> 24) & 0xff);
		}
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (face.isUp() && !face.isLoopback()) {
					for (InetAddress address : Collections.list(face.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (Throwable error) {
			Clog.w(TAG, error);
		}
		return null;
	}

	/**
	 * Four ints that identify this installation: a random UUID made on first use and kept in the
	 * preferences.
	 */
	public static int[] getIdentity(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String identity = preferences.getString("$device-identity$", null);
		if (identity == null) {
			identity = UUID.randomUUID().toString();
			preferences.edit().putString("$device-identity$", identity).commit();
		}
		final UUID uuid = UUID.fromString(identity);
		final long high = uuid.getMostSignificantBits();
		final long low = uuid.getLeastSignificantBits();
		return new int[] { (int) (high >>> 32), (int) high, (int) (low >>> 32), (int) low };
	}

	public static int getSettingInt(ContentResolver resolver, String name) {
		return Settings.Global.getInt(resolver, name, 0);
	}

	public static void putSettingInt(ContentResolver resolver, String name, int value) {
		Settings.Global.putInt(resolver, name, value);
	}

	private static Intent getBatteryStatus(Context context) {
		return context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * BatteryManager.BATTERY_PLUGGED_* flags of the power sources connected; 0 on battery.
	 */
	public static int getPowerFlags(Context context) {
		final Intent status = getBatteryStatus(context);
		return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	}

	public static boolean isPowerConnected(Context context) {
		return getPowerFlags(context) != 0;
	}

	public static boolean isPowerSourceDisconnected(Context context) {
		return getPowerFlags(context) == 0;
	}

	/**
	 * Battery charge in percent, -1 when unknown.
	 */
	public static float getBatteryLevel(Context context) {
		final Intent status = getBatteryStatus(context);
		if (status == null) {
			return -1;
		}
		final int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
	}

	public static Collection<?> getAccounts(Context context) {
		return Arrays.asList(AccountManager.get(context).getAccounts());
	}

	/**
	 * Manufacturer and model, e.g. "Samsung SM-G930F".
	 */
	public static String getDeviceName() {
		final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		final String model = Build.MODEL == null ? "" : Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * The name the user gave the device, else getDeviceName().
	 */
	public static String getDeviceName(Context context) {
		final String name = Settings.Global.getString(context.getContentResolver(),
				Settings.Global.DEVICE_NAME);
		return name == null || name.isEmpty() ? getDeviceName() : name;
	}

	/**
	 * The user's name for the device with its model, e.g. "Kitchen (Samsung SM-G930F)".
	 */
	public static String getFullDeviceName(Context context) {
		final String name = getDeviceName(context);
		final String model = getDeviceName();
		return name.equals(model) ? model : name + " (" + model + ")";
	}

	public static String getBuildInfo() {
		return getDeviceName() + ", Android " + Build.VERSION.RELEASE + " (API "
				+ Build.VERSION.SDK_INT + "), " + Build.FINGERPRINT;
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException error) {
			Clog.w(TAG, error);
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static CharSequence getAppVersion(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * Diagonal of the screen in inches.
	 */
	public static float getScreenInches(Context context) {
		final DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(metrics);
		final double width = metrics.widthPixels / (double) metrics.xdpi;
		final double height = metrics.heightPixels / (double) metrics.ydpi;
		return (float) Math.sqrt(width * width + height * height);
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}

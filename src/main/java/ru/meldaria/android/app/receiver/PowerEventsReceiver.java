package ru.meldaria.android.app.receiver;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.content.Context;
import android.content.Intent;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.image.TaskScheduler;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.model.BlockScreen;

/**
 * Charger plugged in or out (ACTION_POWER_CONNECTED / ACTION_POWER_DISCONNECTED). Plugging in arms
 * the low-battery alerts; unplugging is stored and, on the baby phone, reported at once to the
 * parents through the battery log.
 */
public class PowerEventsReceiver extends BaseReceiver {
	private static final String TAG = logTag(PowerEventsReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		final MeldariaApplication app = (MeldariaApplication) context.getApplicationContext();
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			Clog.d(TAG, "power-connected");
			clearPowerState(app);
			app.enablePowerAlerts();
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			Clog.d(TAG, "power-disconnected");
			app.saveLong("$power-disconnected-time$", System.currentTimeMillis());
			if (app.getAppFace() == BlockScreen.BABY_BLOCK) {
				final BabyBlockService service = app.getService(BabyBlockService.class);
				if (service != null) {
					service.logBatteryLevel(DeviceUtils.getBatteryLevel(app));
				}
			}
		}
	}

	/**
	 * Forgets the stored unplug time.
	 */
	public static void clearPowerState(MeldariaApplication app) {
		app.saveLong("$power-disconnected-time$", 0);
	}

	/**
	 * With "send-email-on-power-event" on, mails the user (the sign-up e-mail) that the phone runs
	 * on battery and may switch off.
	 */
	public static void sendUnexpectedPowerOffEmail(MeldariaApplication app, float batteryPct) {
		final String email = app.loadString("user_name_editor", "");
		if (app.loadBooleanDefault("send-email-on-power-event") && !email.isEmpty()) {
			TaskScheduler.sendEmailEvent(app, email, "LOW BATTERY",
					String.format("Battery %.0f%%, the phone may switch off soon.", batteryPct));
		}
	}
}

package ru.meldaria.android.app.image;

import android.app.Activity;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

/**
 * Analytics sink: logs the billing state, the screens shown and hidden and the failures reported;
 * nothing is sent anywhere.
 */
public final class AnalyticsTracker {
	private static final String logTag = FormatUtils.logTag(AnalyticsTracker.class);
	private static AnalyticsTracker instance;

	public static enum BillingState {
		PROMO_CODED, UNCHARGED, SUBSCRIBED
	}

	public static enum ScreenName {
		PARENTS_SETTINGS_SCREEN, PARENTS_GRAPHICS_SCREEN, PARENTS_STAT_SCREEN, BABY_BLOCK_SCREEN,
		PARENTS_CAMERA_SCREEN
	}

	public static enum NotBuyingReason {
		NOT_SUPPORTED, EXCEPTION_IN_FLOW
	}

	private volatile BillingState billingState;

	public static synchronized AnalyticsTracker getInstance(MeldariaApplication application) {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public static void noOp() {
	}

	public final void setBillingState(BillingState billingState) {
		if (this.billingState != billingState) {
			Clog.da(logTag, "billing-state[", billingState, "]");
		}
		this.billingState = billingState;
	}

	public final void trackActivityStart(Activity activity) {
		Clog.d(logTag, "activity-start[", activity.getClass().getSimpleName(), "]");
	}

	public final void markScreenShown(ScreenName screen) {
		Clog.da(logTag, "screen-shown[", screen, "]");
	}

	public final void trackScreenHidden(ScreenName screen) {
		Clog.da(logTag, "screen-hidden[", screen, "]");
	}

	public final void trackNotBuying(NotBuyingReason reason) {
		Clog.da(logTag, "not-buying[", reason, "]");
	}

	public final void trackException(String tag, Throwable error) {
		Clog.w(tag, error);
	}
}

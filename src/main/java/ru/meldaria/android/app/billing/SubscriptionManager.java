/*
 * Tracks the user's subscription through an in-app billing helper. The constructor starts helper
 * setup, and on success an inventory query runs whose listener works out an expiry timestamp,
 * remaining days and the subscribed flag, saves them through the application, reloads trial state
 * and then notifies the ReadyListener. Buying goes through purchaseSubscription, which stores the
 * callback and opens the purchase screen, and then launchPurchaseFlow, which maps a product id to
 * a SKU read from a string resource and hands purchaseListener to the helper. A finished purchase
 * updates the same saved state and refreshes the main screen. The getters read plain instance
 * fields without locking.
 */
package ru.meldaria.android.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.activity.PurchaseSubscriptionsActivity;
import ru.meldaria.android.app.fragment.FirstScreenFragment;
import ru.meldaria.android.app.fragment.MainHeaderFragment;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.util.FormatUtils;

public class SubscriptionManager {
    private static final String tag = FormatUtils.logTag(SubscriptionManager.class);

    /**
     * Called once the initial inventory query has finished successfully.
     */
    public static interface ReadyListener {
        void onReady(SubscriptionManager manager);
    }

    /**
     * onUnavailable fires when the helper reports no subscription support; onError fires when a
     * product id has no SKU mapping or launching the purchase flow throws.
     */
    public static interface PurchaseCallback {
        void onUnavailable();

        void onError();
    }

    private final Context context;
    private final IabHelper helper;
    private final SubscriptionManager.ReadyListener readyListener;
    /**
     * Null until the first inventory query answers, and assigned even when that query fails.
     */
    private Inventory inventory;
    /**
     * Product id to SKU; filled lazily by getSkuIds and reused afterwards.
     */
    private Map<String, String> skuIds;

    /**
     * Set only by purchaseSubscription when subscriptions are supported; launchPurchaseFlow
     * reports errors to it as well as to its own callback.
     */
    private PurchaseCallback purchaseCallback;

    /**
     * Zero until a query or purchase sets it; the lifetime product sets 36500, and monthly values
     * turn negative once the expiry has passed.
     */
    private int remainingDays;
    boolean hasSubscription;

    /**
     * A null context throws IllegalArgumentException. Setup finishes asynchronously; if it fails
     * only a warning is logged and nothing here queries inventory, so readyListener is not
     * notified from this path.
     */
    public SubscriptionManager(final Context context, SubscriptionManager.ReadyListener readyListener) {
        if (context == null)
            throw new IllegalArgumentException();
        this.context = context;
        this.readyListener = readyListener;
        Log.d(tag, "Creating IAB helper.");
        helper = new IabHelper(context,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        Log.d(tag, "Starting setup.");
        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d(tag, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.w(tag, "Problem setting up in-app billing: " + result);
                    return;
                }
                if (helper == null)
                    return;

                Log.d(tag, "Setup successful. Querying inventory.");
                queryInventory();
            }
        });
    }

    /**
     * Builds the SKU map first, which parses the resource on first use, then starts an
     * asynchronous query whose result arrives in inventoryListener; being public, it can be called
     * again to refresh the state.
     */
    public final void queryInventory() {
        Map<String, String> skuIds = getSkuIds();
        helper.queryInventoryAsync(skuIds, inventoryListener);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        // Purchases are checked in a fixed order: monthly_subscription_50 wins over
        // monthly_subscribe, which wins over lifetime_subscription, so only one purchase drives
        // the saved state. If none is owned, the flag is saved as false while the saved timestamp
        // and remainingDays keep their previous values.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory i) {
            Log.d(tag, "Query inventory finished.");
            // Stored before the helper and failure checks, so getInventory can return whatever
            // inventory came with a failed result.
            inventory = i;

            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(tag, "Failed to query inventory: " + result);
                return;
            }

            Log.d(tag, "Query inventory was successful.");

            Purchase behalfPurchaseMonthly = i.getPurchase("monthly_subscribe");
            Purchase promotionPurchaseMonthly = i.getPurchase("monthly_subscription_50");
            Purchase promotionPurchaseLife = i.getPurchase("lifetime_subscription");
            if (promotionPurchaseMonthly != null) {
                // Expiry is purchase time plus one calendar month; Calendar clamps the day, so a
                // purchase on 31 January expires on the last day of February.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(promotionPurchaseMonthly.purchaseTime);
                calendar.add(Calendar.MONTH, 1);
                long becosuTimestamp = calendar.getTime().getTime();
                getApp().saveLong("$becosu-timestamp$", becosuTimestamp);
                // Whole days left, truncated toward zero: an expiry 36 hours ahead gives 129600000
                // / 86400000 = 1, and one 36 hours past gives -1.
                remainingDays = (int) ((becosuTimestamp - System.currentTimeMillis()) /
                        TimeUnit.DAYS.toMillis(1));
                // Only purchase state 0 counts as subscribed; any other state saves false.
                hasSubscription = promotionPurchaseMonthly.purchaseState == 0;
                getApp().saveBoolean("$has_subscription$", hasSubscription);
            } else if (behalfPurchaseMonthly != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(behalfPurchaseMonthly.purchaseTime);
                calendar.add(Calendar.MONTH, 1);
                long becosuTimestamp = calendar.getTime().getTime();
                getApp().saveLong("$becosu-timestamp$", becosuTimestamp);
                remainingDays = (int) ((becosuTimestamp - System.currentTimeMillis()) /
                        TimeUnit.DAYS.toMillis(1));
                hasSubscription = behalfPurchaseMonthly.purchaseState == 0;
                getApp().saveBoolean("$has_subscription$", hasSubscription);
            } else if (promotionPurchaseLife != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(promotionPurchaseLife.purchaseTime);
                calendar.add(Calendar.MONTH, 1);
                long becosuTimestamp = calendar.getTime().getTime();
                getApp().saveLong("$becosu-timestamp$", becosuTimestamp);
                // The lifetime product still saves a timestamp one month after purchase, but its
                // day count is fixed at 36500.
                remainingDays = 36500;
                hasSubscription = promotionPurchaseLife.purchaseState == 0;
                getApp().saveBoolean("$has_subscription$", hasSubscription);
            } else {
                hasSubscription = false;
                getApp().saveBoolean("$has_subscription$", false);
            }

            // Runs for every successful query, after the flag has been saved, whichever branch was
            // taken.
            getApp().loadTrialState();

            Log.d(tag, "Initial inventory query finished; enabling main UI.");
            // Reached only after a successful query; when setup or the query fails the listener is
            // not called.
            if (readyListener != null)
                readyListener.onReady(SubscriptionManager.this);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        // Failed results and purchases rejected by isValidPurchase return without changing state.
        // Product ids are compared ignoring case, and only monthly_subscription_50 and
        // lifetime_subscription update state; any other id, monthly_subscribe included, is logged
        // as successful and otherwise ignored.
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

            if (helper == null) return;

            if (result.isFailure()) {
                Log.w(tag, "Error purchasing: " + result);
                return;
            }
            if (!isValidPurchase(purchase))
                return;

            Log.d(tag, "Purchase successful.");

            if (purchase.productId.equalsIgnoreCase("monthly_subscription_50")) {
                Log.d(tag, "Monthly subscription purchased.");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(purchase.purchaseTime);
                calendar.add(Calendar.MONTH, 1);
                long becosuTimestamp = calendar.getTime().getTime();
                getApp().saveLong("$becosu-timestamp$", becosuTimestamp);
                remainingDays = (int) ((becosuTimestamp - System.currentTimeMillis()) /
                        TimeUnit.DAYS.toMillis(1));
                hasSubscription = purchase.purchaseState == 0;
                getApp().saveBoolean("$has_subscription$", hasSubscription);
                // The saved state above is already written; the UI refresh is wrapped in a
                // Throwable catch so a failed cast of the current activity to MainActivity, a null
                // activity or an error inside the fragments is logged instead of propagating out
                // of the billing callback.
                try {
                    getApp().loadTrialState();
                    getApp().cancelTrialStop();
                    MainActivity activity = (MainActivity) getApp().getCurrentActivity();
                    MainHeaderFragment headerFragment = (MainHeaderFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.main_header);
                    if (headerFragment != null)
                        headerFragment.refreshHeader();
                    Fragment fragmentTest = activity.getSupportFragmentManager()
                            .findFragmentByTag("main_body_fragment_tag");
                    // Exact class match, so a subclass of FirstScreenFragment is not treated as
                    // the first screen and keeps its warning.
                    if (fragmentTest != null && fragmentTest.getClass().equals(FirstScreenFragment.class)) {
                        FirstScreenFragment fragment = (FirstScreenFragment) fragmentTest;
                        fragment.hideWarning();
                    }
                    AnalyticsTracker.getInstance(getApp())
                            .setBillingState(AnalyticsTracker.BillingState.SUBSCRIBED);
                } catch (Throwable th) {
                    Log.wtf(tag, th);
                }
            } else if (purchase.productId.equalsIgnoreCase("lifetime_subscription")) {
                // Same sequence as the monthly branch, except the day count is fixed at 36500
                // instead of being computed from the expiry.
                Log.d(tag, "Lifetime subscription purchased.");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(purchase.purchaseTime);
                calendar.add(Calendar.MONTH, 1);
                long becosuTimestamp = calendar.getTime().getTime();
                getApp().saveLong("$becosu-timestamp$", becosuTimestamp);
                remainingDays = 36500;
                hasSubscription = purchase.purchaseState == 0;
                getApp().saveBoolean("$has_subscription$", hasSubscription);
                try {
                    getApp().loadTrialState();
                    getApp().cancelTrialStop();
                    MainActivity activity = (MainActivity) getApp().getCurrentActivity();
                    MainHeaderFragment headerFragment = (MainHeaderFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.main_header);
                    if (headerFragment != null)
                        headerFragment.refreshHeader();
                    Fragment fragmentTest = activity.getSupportFragmentManager()
                            .findFragmentByTag("main_body_fragment_tag");
                    if (fragmentTest != null && fragmentTest.getClass().equals(FirstScreenFragment.class)) {
                        FirstScreenFragment fragment = (FirstScreenFragment) fragmentTest;
                        fragment.hideWarning();
                    }
                    AnalyticsTracker.getInstance(getApp())
                            .setBillingState(AnalyticsTracker.BillingState.SUBSCRIBED);
                } catch (Throwable th) {
                    Log.wtf(tag, th);
                }
            }
        }
    };

    // Every purchase is currently accepted.
    static boolean isValidPurchase(Purchase purchase) {
        String originalJson = purchase.originalJson;
        return true;
    }

    // Callback when consumption is complete
    IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
    };

    /**
     * Captured once when the class is initialized and shared by all instances.
     */
    public static final long appStartTime = System.currentTimeMillis();

    /**
     * A null context only logs and returns. With subscription support the callback is kept for
     * launchPurchaseFlow and the purchase screen is started; without it the callback's
     * onUnavailable fires at once and the callback is not stored.
     */
    public final void purchaseSubscription(Context context, PurchaseCallback callback) {
        if (context == null) {
            Clog.w(tag, "can-not-purchase-subscription[activity is null]");
            return;
        }
        if (helper.subscriptionsSupported()) {
            purchaseCallback = callback;
            context.startActivity(new Intent(context, PurchaseSubscriptionsActivity.class));
        } else {
            Log.w(tag, "Subscriptions not supported on your device yet. Sorry!");
            callback.onUnavailable();
        }
    }

    /**
     * productId is the key into the resource map and is passed to the helper together with its
     * mapped SKU. An unknown key, or any Throwable from the helper, notifies the stored
     * purchaseCallback when present and then fallbackCallback, so fallbackCallback must not be
     * null, and if both are the same object it gets onError twice.
     */
    public final void launchPurchaseFlow(final Activity activity, final String productId,
                                   final PurchaseCallback fallbackCallback) {
        String skuProductId = getSkuIds().get(productId);
        if (skuProductId == null) {
            if (purchaseCallback != null)
                purchaseCallback.onError();
            fallbackCallback.onError();
            return;
        }
        Log.d(tag, "Launching purchase flow for infinite gas subscription.");

        try {
            helper.launchPurchaseFlow(
                    activity,
                    productId,
                    skuProductId,
                    purchaseListener,
                    ""
            );
        } catch (Throwable th) {
            Log.wtf(tag, th);

            if (purchaseCallback != null)
                purchaseCallback.onError();
            fallbackCallback.onError();
        }
    }

    /**
     * Double-checked lazy initialization: the unlocked read returns an already built map, and the
     * second check inside the lock keeps two threads from both parsing the resource. Each entry
     * must have the form pairCode;skuId.
     */
    private Map<String, String> getSkuIds() {
        if (skuIds != null)
            return skuIds;

        synchronized (this) {
            if (skuIds != null)
                return skuIds;

            String[] pairsAndIds = context.getResources().getStringArray(R.array.sku_ids);
            skuIds = new HashMap<String, String>(pairsAndIds.length);
            for (String skuIdWithPairCode : pairsAndIds) {
                if (skuIdWithPairCode == null)
                    continue;

                // String.split drops trailing empty parts, so "a;" yields one part and "a;b;c"
                // yields three; both are logged and skipped, as is an empty entry. A repeated
                // pairCode keeps the later SKU.
                String[] split = skuIdWithPairCode.split(";");
                if (split.length != 2) {
                    Clog.e(tag, "Parse error for sku-id: '", skuIdWithPairCode, "'");
                    continue;
                }

                String pairCode = split[0];
                String skuId = split[1];
                skuIds.put(pairCode, skuId);
            }
        }

        return skuIds;
    }

    /**
     * Casts the application context, so it needs the running application class to be
     * MeldariaApplication.
     */
    public final MeldariaApplication getApp() {
        return (MeldariaApplication) context.getApplicationContext();
    }

    /**
     * Reflects the last query or purchase; false before either has finished.
     */
    public final boolean isSubscribed() {
        return hasSubscription;
    }

    public final int getRemainingDays() {
        return remainingDays;
    }

    public final IabHelper getHelper() {
        return helper;
    }

    /**
     * Null until the first inventory query answers.
     */
    public final Inventory getInventory() {
        return inventory;
    }
}

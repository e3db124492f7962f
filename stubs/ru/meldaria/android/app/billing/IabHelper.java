package ru.meldaria.android.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play in-app billing helper (no store can be reached here): set-up succeeds,
 * the inventory is empty, subscriptions are not supported and a purchase flow always fails. The
 * inventory holds a purchase only after a test's own call to recordPurchase.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final Map<String, Purchase> recordedPurchases = new HashMap<String, Purchase>();

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeListener {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the next inventory queries report this purchase (null clears them all).
     */
    public static void recordPurchase(Purchase purchase) {
        synchronized (recordedPurchases) {
            if (purchase == null) {
                recordedPurchases.clear();
            } else {
                recordedPurchases.put(purchase.productId, purchase);
            }
        }
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return false;
    }

    public void queryInventoryAsync(Map<String, String> skuIds, QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (recordedPurchases) {
            inventory.purchaseMap.putAll(recordedPurchases);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String productId, String sku,
            PurchaseListener listener, String extraData) {
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

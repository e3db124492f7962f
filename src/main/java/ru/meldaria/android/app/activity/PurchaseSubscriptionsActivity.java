/*
 * Lets the user pick a monthly or lifetime subscription SKU and start the billing purchase flow
 * for it through the application's SubscriptionManager. The radio group keeps selectedSubscription
 * in step with the checked button, the positive button passes it to launchPurchaseFlow, and the
 * screen closes when the flow reports unavailability or an error, or when any activity result
 * arrives. Radio labels are replaced with title and price from the loaded inventory when details
 * for that SKU exist.
 */
package ru.meldaria.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.billing.Inventory;
import ru.meldaria.android.app.billing.SkuDetails;
import ru.meldaria.android.app.billing.SubscriptionManager;
import ru.meldaria.android.util.FormatUtils;

public class PurchaseSubscriptionsActivity extends BaseActivity {
    private static final String logTag = FormatUtils.logTag(PurchaseSubscriptionsActivity.class);

    /**
     * SKU id handed to the purchase flow; onCreate sets it to the monthly id together with
     * checking the monthly button, so a purchase started without touching the group uses monthly.
     */
    private String selectedSubscription;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_subscriptions_screen);

        View positiveButton = (View) findView(R.id.purchase_subscriptions_$positive$_button);
        // This activity hosts the purchase flow; only the unavailable and error callbacks close
        // the screen here.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                ((MeldariaApplication) getApplicationContext()).getInventoryManager()
                        .launchPurchaseFlow(PurchaseSubscriptionsActivity.this, selectedSubscription,
                                new SubscriptionManager.PurchaseCallback() {

                            @Override
                            public final void onUnavailable() {
                                finish();
                            }

                            @Override
                            public final void onError() {
                                finish();
                            }
                        });
            }
        });
        RadioButton radioButton = (RadioButton) findView(R.id.purchase_subscriptions_$monthly_subscribe$_radio_button);
        // setChecked runs before the group listener is registered, so the listener does not fire
        // and the field is set by hand on the next line.
        radioButton.setChecked(true);
        selectedSubscription = "monthly_subscription_50";
        RadioGroup radioGroup = (RadioGroup) findView(R.id.purchase_subscriptions_$subscribes$_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id leaves the previous selection in place.
                switch (checkedId) {
                case R.id.purchase_subscriptions_$monthly_subscribe$_radio_button: {
                    selectedSubscription = "monthly_subscription_50";
                    break;
                }
                case R.id.purchase_subscriptions_$lifetime_subscribe$_radio_button: {
                    selectedSubscription = "lifetime_subscription";
                    break;
                }

                default:
                    break;
                }
            }
        });
        // Each level is null-checked; when the manager, the inventory or a SKU's details are
        // missing, that button keeps its layout text. A title T and price P give the label "T P".
        SubscriptionManager inventoryManager = ((MeldariaApplication) getApplicationContext()).getInventoryManager();
        if (inventoryManager != null) {
            Inventory inventory = inventoryManager.getInventory();
            if (inventory != null) {
                SkuDetails skuDetails = inventory.getSkuDetails("monthly_subscription_50");
                if (skuDetails != null) {
                    RadioButton monthlyRadioButton =
                            (RadioButton) findView(R.id.purchase_subscriptions_$monthly_subscribe$_radio_button);
                    monthlyRadioButton.setText(skuDetails.getTitle() + " " + skuDetails.getPrice());
                }
                skuDetails = inventory.getSkuDetails("lifetime_subscription");
                if (skuDetails != null) {
                    RadioButton lifetimeRadioButton =
                            (RadioButton) findView(R.id.purchase_subscriptions_$lifetime_subscribe$_radio_button);
                    lifetimeRadioButton.setText(skuDetails.getTitle() + " " + skuDetails.getPrice());
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 10001 is forwarded to the billing helper, and a failure there is
        // logged through Clog.wtf instead of propagating. Whatever the request code or outcome,
        // the superclass then sees the result and the screen finishes.
        if (requestCode == 10001) {
            try {
                ((MeldariaApplication) getApplicationContext()).getInventoryManager().getHelper()
                        .handleActivityResult(requestCode, resultCode, data);
            } catch (Throwable e) {
                Clog.wtf(logTag, e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}

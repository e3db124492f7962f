/*
 * Start screen where the user picks the baby unit or the parents unit. It also shows a Wi-Fi
 * status line, the app version and a link that opens a how-it-works video, plus a tappable
 * subscription warning when the trial has run out. Choosing a unit stores the app face (for the
 * baby unit, also the settings mode) and asks MainActivity to refresh its screen. updateWifiInfo
 * builds the Wi-Fi line when the view is created, and again from a connectivity receiver that is
 * registered between onResume and onPause. A static firstRun flag skips the expiry-warning branch
 * for the first view created in the process.
 */
package ru.meldaria.android.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLConnection;

import org.mivetra.Clog;

import mobi.melmevia.bm.R;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.billing.SubscriptionManager;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SettingsMode;

public class FirstScreenFragment extends BaseFragment {

    static final String TAG = FormatUtils.logTag(FirstScreenFragment.class);

    /**
     * Static, so it spans every instance in the process: only the first onCreateView skips the
     * warning check.
     */
    private static boolean firstRun = true;

    /**
     * Blinks the warning text on a purchase error; the same instance is reused each time.
     */
    AlphaAnimation blinkAnimation;

    public FirstScreenFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_screen_fragment, container, false);

        if (view == null) {
            return view;
        }

        final Button selectBabyBlockButton = (Button) view.findViewById(R.id.select_baby_block_button);
        selectBabyBlockButton.setText(Html.fromHtml(getResources().getString(R.string.select_baby_block_button2)));

        final Button selectParentsBlockButton = (Button) view.findViewById(R.id.select_parent_block_button);
        selectParentsBlockButton.setText(Html.fromHtml(getResources().getString(R.string.select_parents_block_button2)));

        // repeatCount 1 with REVERSE gives one out-and-back blink: alpha 1.0 to 0.0, then 0.0 to
        // 1.0, 2 s in total.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(1);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        selectParentsBlockButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                // The parents unit clears the trial stop. The baby unit below clears the trial
                // warning instead and also sets the settings mode.
                getApp().clearTrialStop();
                getApp().setAppFace(BlockScreen.PARENTS_BLOCK);
                ((MainActivity) getActivity()).refreshScreen();
            }

        });

        selectBabyBlockButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                getApp().clearTrialWarning();
                getApp().setAppFace(BlockScreen.BABY_BLOCK);
                getApp().setSettingsMode(SettingsMode.BABY_BLOCK);
                ((MainActivity) getActivity()).refreshScreen();
            }

        });

        TextView howItWorkTextView =
            (TextView) view.findViewById(R.id.first_screen_fragment_$how_it_work$_text_view);
        howItWorkTextView.setText(Html.fromHtml(getApp().getString(R.string.how_it_work)));
        howItWorkTextView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                // Opens the video with ACTION_VIEW. The MIME type is guessed from the URI's name
                // and can be null, in which case the system picks the handler from the URI alone.
                Uri uri = Uri.parse("http://www.youtube.com/watch?v=XCysDOnGT_k");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
                startActivity(intent);
            }

        });

        ((TextView) findView(view, R.id.first_screen_fragment_$application_version$_text_view))
            .setText(DeviceUtils.getAppVersion(getApp()));

        updateWifiInfo(view);

        // On the first view in the process only the flag is cleared, and neither branch below
        // runs. The warning layout keeps the visibility set in the layout file, and
        // hideExpiredWarn is not called.
        if (firstRun) {
            firstRun = false;
        } else if (getApp().isTrialWarningShown() && !getApp().checkTrialActive()) {

            // Reached when the trial warning was shown before and the trial is no longer active.
            final View timeExpiredWarnLayout =
                findView(view, R.id.first_screen_fragment_$time_expired_warn$_relative_layout);

            final ScrollView timeExpiredWarnScrollView =
                findView(view, R.id.first_screen_fragment_$time_expired_warn$_scroll_view);

            final TextView timeExpiredWarnTextView =
                findView(view, R.id.first_screen_fragment_$time_expired_warn$_text_view);

            // Shared by the warning layout and its text. A press marks the layout selected; a
            // release unmarks it and starts the subscription purchase. Only down and up events
            // return true, so they are consumed; moves and all other events return false.
            View.OnTouchListener touchListener = new View.OnTouchListener() {

                public final boolean onTouch(View v, MotionEvent event) {
                    boolean reset = false;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_DOWN:
                            timeExpiredWarnLayout.setSelected(true);
                            reset = true;
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            timeExpiredWarnLayout.setSelected(false);
                            reset = true;
                            final android.support.v4.app.FragmentActivity activity = getActivity();
                            if (activity == null) {
                                Clog.w(TAG, "can-not-on-touch-listener[activity is null]");
                            } else {
                                getApp().getInventoryManager().purchaseSubscription(activity, new SubscriptionManager.PurchaseCallback() {

                                    // Purchase not supported: the warning text is replaced with
                                    // the not-supported message, posted to the text view.
                                    public final void onUnavailable() {
                                        final String subscribeUnavailableMessage = getApp().getResources().getString(R.string.subscribe_not_supported);
                                        timeExpiredWarnTextView.post(new Runnable() {

                                            public final void run() {
                                                timeExpiredWarnTextView.setText(Html.fromHtml(subscribeUnavailableMessage));
                                            }

                                        });
                                    }

                                    // On a purchase error, the warning text blinks once through
                                    // blinkAnimation.
                                    public final void onError() {
                                        timeExpiredWarnTextView.post(new Runnable() {

                                            public final void run() {
                                                timeExpiredWarnTextView.setAnimation(blinkAnimation);
                                                blinkAnimation.start();
                                            }

                                        });
                                    }

                                });
                            }
                            break;
                    }
                    return reset;
                }

            };

            timeExpiredWarnLayout.setOnTouchListener(touchListener);

            timeExpiredWarnTextView.setText(Html.fromHtml(getResources().getString(R.string.first_screen_fragment_$get_free_warn$)));
            timeExpiredWarnTextView.setOnTouchListener(touchListener);

            // Posted, so the layout has been measured before the text and scroll heights are read.
            view.post(new Runnable() {

                public final void run() {
                    timeExpiredWarnLayout.setVisibility(View.VISIBLE);
                    // Scrolls the warning text back and forth when it does not fit
                    int textHeight = timeExpiredWarnTextView.getHeight();
                    int scrollHeight = timeExpiredWarnScrollView.getMeasuredHeight();
                    if (scrollHeight < textHeight) {
                        // Slides the text up by the overflow. Example: 900 px of text in a 600 px
                        // scroll view moves from 0 to -300 over 7 s and back, 31 passes in all (30
                        // repeats), after a 500 ms start offset.
                        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, scrollHeight - textHeight);
                        translateAnimation.setInterpolator(new LinearInterpolator());
                        translateAnimation.setDuration(7000);
                        translateAnimation.setStartOffset(500);
                        translateAnimation.setRepeatMode(Animation.REVERSE);
                        translateAnimation.setRepeatCount(30);
                        timeExpiredWarnTextView.startAnimation(translateAnimation);
                    }
                }

            });
        } else {
            hideExpiredWarn(view);
        }

        // Runs on every view creation, whichever warning branch ran above.
        getApp().cancelTrialStop();

        return view;
    }

    /**
     * Static helper shared by onCreateView and hideWarning. INVISIBLE keeps the layout's space
     * reserved.
     */
    private static void hideExpiredWarn(View view) {
        View timeExpiredWarnLayout =
            findView(view, R.id.first_screen_fragment_$time_expired_warn$_relative_layout);
        timeExpiredWarnLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * For Wi-Fi or Wi-Fi Direct the SSID comes from the active configuration. Otherwise it comes
     * from getWifiSsid, and is dropped when Wi-Fi is disabled.
     */
    private void updateWifiInfo(View view) {
        String wifiSSID = null;
        int connectionType = DeviceUtils.getConnectionType(getApp());
        if (connectionType == DeviceUtils.WIFI || connectionType == DeviceUtils.WIFI_DIRECT) {
            WifiConfiguration wifiConfiguration = DeviceUtils.getWifiConfiguration(getApp());
            wifiSSID = wifiConfiguration == null ? null : wifiConfiguration.SSID;
        } else {
            wifiSSID = DeviceUtils.getWifiSsid(getApp());
            if (!DeviceUtils.isWifiEnabled(getApp())) {
                wifiSSID = null;
            }
        }

        // Runs even when view is null, so a connectivity broadcast that arrives after the view is
        // gone still refreshes services.
        getApp().refreshServices();

        if (view == null) {
            Clog.d(TAG, "can-not-update-version-info-and-wifi-ssid[view is null]");
        } else {

            ImageView sleepIconImageView =
                (ImageView) view.findViewById(R.id.baby_sleep_icon_on_first_screen);

            View.OnClickListener onClickListener = new View.OnClickListener() {

                public final void onClick(View v) {
                    // Guarded so a click does nothing while getActivity() is null.
                    if (getActivity() != null) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }

            };

            // The sleep icon opens Wi-Fi settings only when there is no SSID. The Wi-Fi text and
            // its row open settings in every case.
            if (wifiSSID == null) {
                sleepIconImageView.setOnClickListener(onClickListener);
            } else {
                sleepIconImageView.setOnClickListener(null);
            }

            TextView wifiNameTextView =
                findView(view, R.id.first_screen_fragment_$wifi_name$_text_view);

            View wifiClickView =
                findView(view, R.id.first_screen_fragment_$wifi_name_for_click$_linear_layout);

            // Example: an SSID of Home gives the markup Wifi: <u>Home</u>; with no SSID the line
            // reads No wifi, underlined.
            StringBuilder wifiInfoText = new StringBuilder();
            if (wifiSSID != null) {
                wifiInfoText.append("Wifi: <u>").append(wifiSSID).append("</u>");
            } else {
                wifiInfoText.append("<u>No wifi</u>");
            }

            wifiNameTextView.setText(Html.fromHtml(wifiInfoText.toString()));
            wifiNameTextView.setOnClickListener(onClickListener);

            wifiClickView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Registered for CONNECTIVITY_ACTION while the fragment is resumed. Each broadcast rebuilds
     * the Wi-Fi line; with no view, only the services refresh.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            View view = getView();
            if (view == null) {
                Clog.w(TAG, "can-not-on-receive[view is null]");
            }
            updateWifiInfo(view);
        }

    };

    @Override
    public final void onPause() {
        super.onPause();
        getApp().unregisterReceiver(connectivityReceiver);
    }

    /**
     * This registration is balanced by the unregister in onPause(), so the two calls must stay paired.
     */
    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getApp().registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Hides expired warning.
     */
    public final void hideWarning() {
        // Only logs when the view has not been created yet or has already been destroyed.
        View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-hide-warn[view is null]");
        } else {
            hideExpiredWarn(view);
        }
    }

}

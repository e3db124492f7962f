/*
 * Builds and maintains the main screen's header. onCreateView picks a layout by screen size and
 * wires the "on" button to switch the app face to the selection screen. It also wires two
 * underlined links to a subscription purchase. updateControls sets which controls, battery
 * indicator and purchase links are visible, using the app face, settings mode and parents-block
 * state. In the parents block it also runs a per-second countdown on the "on" button until the
 * trial stop time passes. The timerRunning flag is shared by updateControls and the countdown
 * runnable, and status text reaches the header through StatusHolder.
 */
package ru.meldaria.android.app.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.billing.SubscriptionManager;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.app.service.StatusHolder;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SettingsMode;

/**
 * Fragment with header of main activity screen
 */
public class MainHeaderFragment extends BaseFragment implements StatusHolder {

    static final String TAG = FormatUtils.logTag(MainHeaderFragment.class);

    /**
     * True once a countdown runnable has been scheduled; while true, updateControls schedules no
     * further countdown. It is cleared when the trial has ended, when the face becomes the
     * selection screen, or when a parents-block sub-screen hides the controls.
     */
    boolean timerRunning;

    /**
     * Holds the last text applied by setStatus's posted runnable, so it changes only after that
     * runnable runs on the view's queue.
     */
    private String status;

    /** {@inheritDoc} */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        // Screens larger than 6 inches get the tablet layout; a 7-inch device gets the tablet
        // layout and a 6.0-inch one the phone layout.
        if (DeviceUtils.getScreenInches(getApp()) > 6F) {
            view = inflater.inflate(R.layout.main_header_fragment_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.main_header_fragment, container, false);
        }

        if (view != null) {
            Button on = findView(view, R.id.main_header_fragment_$on$_button);
            on.setText(getActivity().getString(R.string.main_header_fragment_$on$));
            on.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Switches to the selection face first, so that refreshScreen rebuilds the
                    // screen from the new face; the cast requires the host activity to be a
                    // MainActivity.
                    getApp().setAppFace(BlockScreen.APP_FACE_SELECT);
                    ((MainActivity) getActivity()).refreshScreen();

                }
            });

            setStatus("");

            final TextView getFree = findView(view, R.id.main_header_fragment_$get_free$_text_view);
            final TextView buy = findView(view, R.id.main_header_fragment_$buy$_text_view);

            // Both purchase links start hidden; updateControls shows them only in the parents
            // block with no sub-state and without access.
            getFree.setVisibility(View.GONE);
            buy.setVisibility(View.GONE);

            updateControls(view);

            Resources r = getApp().getResources();
            // Wrapping the strings in u tags and passing them through Html.fromHtml renders them
            // underlined, like links.
            getFree.setText(Html.fromHtml("<u>" + r.getString(R.string.get_free) + "</u>"));
            buy.setText(Html.fromHtml("<u>" + r.getString(R.string.buy) + "</u>"));

            // Both links share this listener, so they start the same purchase flow.
            OnClickListener purchaseSubscriptionListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        Clog.w(TAG, "can-not-subscribe[activity is null]");
                    } else {
                        // The callback covers only the failure paths; each one flashes the tapped
                        // view and records a not-buying reason.
                        getApp().getInventoryManager().purchaseSubscription(activity, new SubscriptionManager.PurchaseCallback() {

                            @Override
                            public void onUnavailable() {
                                // Fades the tapped link from 20% to full opacity over one second
                                // and repeats once, signalling that the purchase could not start.
                                AlphaAnimation fadein = new AlphaAnimation(0.2F, 1F);
                                fadein.setDuration(TimeUnit.SECONDS.toMillis(1));
                                fadein.setRepeatCount(1);
                                v.setAnimation(fadein);
                                fadein.start();
                                AnalyticsTracker.getInstance(getApp()).trackNotBuying(AnalyticsTracker.NotBuyingReason.NOT_SUPPORTED);
                            }

                            @Override
                            public void onError() {
                                AlphaAnimation fadein = new AlphaAnimation(0.2F, 1F);
                                fadein.setDuration(TimeUnit.SECONDS.toMillis(1));
                                fadein.setRepeatCount(1);
                                v.setAnimation(fadein);
                                fadein.start();
                                // Same flash as onUnavailable, but recorded as an error inside the
                                // purchase flow instead of an unsupported purchase.
                                AnalyticsTracker.getInstance(getApp()).trackNotBuying(AnalyticsTracker.NotBuyingReason.EXCEPTION_IN_FLOW);
                            }
                        });
                    }
                }
            };

            getFree.setOnClickListener(purchaseSubscriptionListener);
            buy.setOnClickListener(purchaseSubscriptionListener);
        }

        return view;

    }

    /**
     * Re-runs the visibility logic on the fragment's current root view; before the view exists,
     * updateControls only logs.
     */
    public final void refreshHeader() {
        updateControls(getView());
    }

    /**
     * Shows or hides the header controls depending on the current block screen, settings mode and tab,
     * and starts the countdown on the "on" button while the block is active.
     */
    private void updateControls(final View view) {
        if (view == null) {
            Clog.d(TAG, "can-not-update-visibility[view is null]");
        } else {

            final View getFree = findView(view, R.id.main_header_fragment_$get_free$_text_view);
            final View buy = findView(view, R.id.main_header_fragment_$buy$_text_view);
            final View controls = view.findViewById(R.id.main_header_fragment_$controls$_relative_layout);
            final View batteryLevel = view.findViewById(R.id.main_header_fragment_$battery_level$_linear_layout);

            switch (getApp().getAppFace()) {
                case APP_FACE_SELECT:
                    // hide all
                    controls.setVisibility(View.INVISIBLE);
                    timerRunning = false;
                    break;
                case BABY_BLOCK:
                    int settingsMode = getApp().getSettingsMode();
                    // HEADER_SHOWN shows the controls but hides the battery level and purchase
                    // links; HEADER_HIDDEN hides the controls; any other mode leaves visibility as
                    // it was.
                    if (settingsMode == SettingsMode.HEADER_SHOWN) {
                        controls.setVisibility(View.VISIBLE);
                        batteryLevel.setVisibility(View.INVISIBLE);
                        getFree.setVisibility(View.GONE);
                        buy.setVisibility(View.GONE);
                    } else if (settingsMode == SettingsMode.HEADER_HIDDEN) {
                        controls.setVisibility(View.INVISIBLE);
                    }
                    break;
                case PARENTS_BLOCK:
                    // Once the trial stop time is in the past, only the flag is cleared and no
                    // countdown is scheduled.
                    if (getApp().getTrialStopTime() < System.currentTimeMillis()) {
                        timerRunning = false;
                    } else {
                        if (!timerRunning) {
                            final Button button = findView(controls, R.id.main_header_fragment_$on$_button);
                            if (button == null) {
                                Clog.w(TAG, "can-not-start-timer-animation[on-button is null]");
                            }
                            // The first tick comes one second after scheduling; each later tick
                            // reschedules the same runnable.
                            button.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentActivity act = getActivity();
                                    if (act == null) {
                                        Clog.w(TAG, "can-not-on-button-click[activity is null]");
                                    } else {
                                        // Records the tick's start time so that the time spent
                                        // updating can be subtracted from the next delay.
                                        long start = System.currentTimeMillis();
                                        // When the trial ends, the button label returns to the
                                        // plain "on" text and the chain stops rescheduling itself.
                                        if (getApp().getTrialStopTime() < System.currentTimeMillis()) {
                                            button.setText(getActivity().getString(R.string.main_header_fragment_$on$));
                                            timerRunning = false;
                                        } else {
                                            button.setText(FormatUtils.formatCountdown(getApp().getTrialStopTime()));
                                            // For example, if formatting and setting the text took
                                            // 30 ms, the next tick is posted after 970 ms, which
                                            // keeps ticks close to one-second steps.
                                            long diff = System.currentTimeMillis() - start;
                                            button.postDelayed(this, TimeUnit.SECONDS.toMillis(1) - diff);
                                        }
                                    }
                                }
                            }, TimeUnit.SECONDS.toMillis(1));
                            // Set right after scheduling, so later refreshes inside the trial do
                            // not stack more runnables on the button.
                            timerRunning = true;
                        }
                    }
                    // Runs whether or not a countdown was started, and decides visibility for the
                    // parents-block sub-state.
                    switch (getApp().getParentsBlockState()) {
                        case NULL:
                            controls.setVisibility(View.VISIBLE);
                            batteryLevel.setVisibility(View.VISIBLE);
                            // The purchase links appear only while the app reports no access;
                            // otherwise they stay hidden.
                            if (!getApp().hasAccess()) {
                                getFree.setVisibility(View.VISIBLE);
                                buy.setVisibility(View.VISIBLE);
                            } else {
                                getFree.setVisibility(View.GONE);
                                buy.setVisibility(View.GONE);
                            }
                            break;
                        // Each of these sub-screens hides the header controls and clears the timer
                        // flag.
                        case CAMERA:
                        case SETTINGS:
                        case SLEEP_GRAPH:
                        case HISTORY:
                            controls.setVisibility(View.INVISIBLE);
                            timerRunning = false;
                            break;
                    }
                    break;
            }

            // Posts the invalidate to the view's queue, so the controls redraw after the
            // visibility changes above.
            view.post(new Runnable() {
                @Override
                public void run() {
                    controls.invalidate();
                }
            });
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        // Recomputes the header whenever the fragment is shown or hidden, before the base class
        // handles the change.
        refreshHeader();
        super.onHiddenChanged(hidden);
    }

    /** {@inheritDoc} */
    @Override
    public final void setStatus(final String status) {
        // Without a root view, or without the link-type text view, the status is only logged and
        // the stored value stays unchanged.
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-link-type-changed-show[root-view is null]");
        } else {
            final TextView linkType = findView(view, R.id.main_header_fragment_$link_type$_text_view);
            if (linkType == null) {
                Clog.w(TAG, "can-not-link-type-changed-show[link-type-text-view not found]");
            } else {
                // Posting to the text view's queue applies the text and the stored value together,
                // on the thread that runs the view's posted work.
                linkType.post(new Runnable() {
                    @Override
                    public void run() {
                        linkType.setText(status);
                        MainHeaderFragment.this.status = status;
                    }
                });
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getStatus() {
        // Returns the value last applied by the posted runnable, so right after setStatus this can
        // still be the previous text.
        return status;
    }

}

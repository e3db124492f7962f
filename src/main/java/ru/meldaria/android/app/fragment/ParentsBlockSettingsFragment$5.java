/*
 * Click handler for the option that sets the parents-side connection type to Wi-Fi plus internet.
 * On the baby block screen, or when the needed service is missing, it only redraws the radio
 * buttons from the current connection type with an animation. If the type already matches, nothing
 * is sent. Otherwise it asks the parents block service to switch, and the two callbacks split the
 * work: one stores the new type on success, the other redraws the radios from whatever type the
 * app then holds.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import org.mivetra.Clog;
import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.model.BlockScreen;
import ru.meldaria.model.SyncMode;

final class ParentsBlockSettingsFragment$5 implements View.OnClickListener {
    final ParentsBlockSettingsFragment fragment;
    final View target;
    final RadioButton firstButton;
    final RadioButton secondButton;
    final Animation animation;

    ParentsBlockSettingsFragment$5(ParentsBlockSettingsFragment fragment, View target,
                                   RadioButton firstButton, RadioButton secondButton, Animation animation) {

        this.fragment = fragment;
        this.target = target;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.animation = animation;
    }

    public void onClick(View view) {
        // On the baby block screen this setting is not applied: both branches only restore the
        // radios, and the null case also logs a warning.
        if (fragment.getApp().getAppFace() == BlockScreen.BABY_BLOCK) {

            BabyBlockService babyService = fragment.getApp().getService(BabyBlockService.class);
            if (babyService == null) {
                Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[baby-block-service is null]");
                animateRevert();
            } else {
                animateRevert();
            }
        } else {
            final ParentsBlockService pService =
                    fragment.getApp().getService(ParentsBlockService.class);
            if (pService == null) {
                Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[parents-block-service is null]");
                animateRevert();
            } else {
                // Already in this mode: it only logs, leaving the radios as clicked, with no
                // service call.
                if (fragment.getApp().getConnectionType() == SyncMode.WIFI_PLUS_INTERNET) {
                    Clog.v(ParentsBlockSettingsFragment.logTag, "can-not-set-connection-type[same values]");
                } else {
                    // The mode travels as its ordinal number, so reordering SyncMode changes what
                    // is sent.
                    pService.setConnectionType(SyncMode.WIFI_PLUS_INTERNET.ordinal(),
                            new ActionInvocationProcessor.ResultCallback() {
                                @Override
                                public void onValue(Object value) {

                                    // Only a successful result changes the stored type that
                                    // animateRevert redraws from, so a failed call puts the radios
                                    // back on the old mode.
                                    fragment.getApp().setConnectionType(SyncMode.WIFI_PLUS_INTERNET);
                                }
                            },
                            new ActionInvocationProcessor.InvocationCallback() {
                                @Override
                                public void onInvocationDone(ActionInvocation invocation) {

                                    // Runs after the invocation whatever its outcome; the radios
                                    // then show getConnectionType(), which only onValue changes here.
                                    animateRevert();
                                }
                            });
                }
            }
        }
    }

    // Restores the radio buttons from the current sync mode on the UI thread.
    void animateRevert() {
        // Posted so the radio update and animation run on the UI thread even when called from a
        // service callback.
        target.post(new Runnable() {
            @Override
            public void run() {

                ParentsBlockSettingsFragment.updateConnectionRadio(fragment.getApp().getConnectionType(),
                        firstButton, secondButton);
                target.startAnimation(animation);
            }
        });
    }
}

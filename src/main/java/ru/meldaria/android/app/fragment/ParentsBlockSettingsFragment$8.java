/*
 * Checked-change listener that sends the toggle's new state to the parents block service as the
 * record-video setting. A successful result saves the state under the "$record-video$" key and
 * persists settings. When the service is missing, or the done callback runs, revertChecked posts a
 * flip of the toggle back with an animation. Because that flip fires this listener again,
 * revertChecked and the handler coordinate through suppressNext so the flip is not sent to the
 * service.
 */
package ru.meldaria.android.app.fragment;

import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.mivetra.Clog;
import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$8 implements CompoundButton.OnCheckedChangeListener {
    final ParentsBlockSettingsFragment fragment;
    // Set while the toggle is being reverted, so the resulting change is ignored.
    boolean suppressNext;
    final ToggleButton toggle;
    final Animation animation;

    ParentsBlockSettingsFragment$8(ParentsBlockSettingsFragment fragment,
                                   ToggleButton toggle, Animation animation) {

        this.fragment = fragment;
        this.toggle = toggle;
        this.animation = animation;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressNext) {
            suppressNext = false;
        } else {
            ParentsBlockService pService = fragment.getApp().getService(ParentsBlockService.class);
            if (pService == null) {
                Clog.w(ParentsBlockSettingsFragment.logTag,
                        "can-not-set-camera-for-detection[parents-block-service is null]");
                revertChecked();
            } else {
                // Sends the new checked state; the two callbacks below decide whether it sticks.
                pService.setRecordVideo(toggle.isChecked(),
                        new ActionInvocationProcessor.ResultCallback() {
                            @Override
                            public void onValue(Object value) {
                                // A success also clears any pending suppression, so the next real
                                // change is sent.
                                suppressNext = false;
                                // Both branches store the toggle's current state, and saveSettings
                                // then persists it.
                                if (toggle.isChecked()) {

                                    fragment.getApp().saveBoolean("$record-video$", true);
                                } else {
                                    fragment.getApp().saveBoolean("$record-video$", false);
                                }
                                fragment.getApp().saveSettings();
                            }
                        },
                        new ActionInvocationProcessor.InvocationCallback() {
                            @Override
                            public void onInvocationDone(ActionInvocation invocation) {

                                // Called only when the invocation fails or gets no answer, and
                                // flips the toggle back.
                                revertChecked();
                            }
                        });
            }
        }
    }

    void revertChecked() {
        // The flag is set before the flip is posted, so it is already set when setChecked fires
        // this listener on the UI thread.
        suppressNext = true;
        toggle.post(new Runnable() {
            public void run() {
                toggle.startAnimation(animation);
                // Inverts whatever the toggle shows when this runs, restoring the state from
                // before the rejected change.
                toggle.setChecked(!toggle.isChecked());
            }
        });
    }
}

/*
 * Checked-change listener that writes the switch state straight to the app's Wi-Fi Direct setting,
 * with no service call or confirmation.
 */
package ru.meldaria.android.app.fragment;

import android.widget.CompoundButton;

final class ParentsBlockSettingsFragment$6 implements CompoundButton.OnCheckedChangeListener {
    final ParentsBlockSettingsFragment fragment;

    ParentsBlockSettingsFragment$6(ParentsBlockSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.getApp().setUseWifiDirect(isChecked);
    }
}

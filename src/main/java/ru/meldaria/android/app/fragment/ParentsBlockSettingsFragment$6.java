package ru.meldaria.android.app.fragment;

import android.widget.CompoundButton;

final class ParentsBlockSettingsFragment$6 implements CompoundButton.OnCheckedChangeListener {
    final ParentsBlockSettingsFragment fragment;

    ParentsBlockSettingsFragment$6(ParentsBlockSettingsFragment parentsblocksettingsfragment) {
        fragment = parentsblocksettingsfragment;
    }

    /**
     * Stores the new checked state directly; unlike the other toggles, nothing is sent to a
     * service.
     */
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        fragment.getApp().setUseWifiDirect(flag);
    }
}

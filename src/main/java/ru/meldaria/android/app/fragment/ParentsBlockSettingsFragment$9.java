/*
 * Click listener that toggles the given toggle button, so a tap on another view changes it and any
 * checked-change listener on the toggle runs as for a direct tap.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ToggleButton;

final class ParentsBlockSettingsFragment$9 implements View.OnClickListener {
    final ParentsBlockSettingsFragment fragment;
    final ToggleButton toggle;

    ParentsBlockSettingsFragment$9(ParentsBlockSettingsFragment fragment,
                                   ToggleButton toggle) {

        this.fragment = fragment;
        this.toggle = toggle;
    }

    public void onClick(View view) {
        toggle.toggle();
    }
}

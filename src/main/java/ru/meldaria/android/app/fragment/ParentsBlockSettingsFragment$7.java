/*
 * Click listener that flips the given toggle button, so a click on another view acts on it and any
 * checked-change listener on the toggle fires as for a direct tap.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ToggleButton;

final class ParentsBlockSettingsFragment$7 implements View.OnClickListener {
    final ParentsBlockSettingsFragment fragment;
    final ToggleButton toggle;

    ParentsBlockSettingsFragment$7(ParentsBlockSettingsFragment fragment,
                                   ToggleButton toggle) {

        this.fragment = fragment;
        this.toggle = toggle;
    }

    public void onClick(View view) {
        toggle.toggle();
    }
}

/*
 * Click listener that flips the given toggle button; toggle() changes the checked state, so the
 * button's OnCheckedChangeListener runs as it would for a direct touch.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.ToggleButton;

final class ParentsBlockSettingsFragment$23 implements View.OnClickListener {
	final ParentsBlockSettingsFragment fragment;
	final ToggleButton toggleButton;
	ParentsBlockSettingsFragment$23(ParentsBlockSettingsFragment fragment, ToggleButton toggleButton) {
		this.fragment = fragment;
		this.toggleButton = toggleButton;
	}
	@Override
	public final void onClick(View v) {
		toggleButton.toggle();
	}
}

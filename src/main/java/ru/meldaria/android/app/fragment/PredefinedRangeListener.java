/*
 * Reacts to a pick on the preset period spinner by updating the custom dates layout, saving the
 * position, rebuilding the filter for that preset and passing a copy to the callback.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

final class PredefinedRangeListener implements AdapterView.OnItemSelectedListener {
    final DataFilterFragment fragment;
    final View view;
    final ViewGroup group;

    PredefinedRangeListener(DataFilterFragment dataFilterFragment, View view, ViewGroup group) {
        this.fragment = dataFilterFragment;
        this.view = view;
        this.group = group;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // this.view is the fragment's root view, not the item view passed in as a parameter.
        fragment.updateCustomDatesControl(this.view, position, group);
        // Remember selected position
        fragment.getApp().saveInt("$data-filter-predefined-dates-range-item-position$", position);
        // Apply filter
        fragment.applyPredefinedRange(position);
        if (fragment.listener != null) {
            fragment.listener.onChanged(fragment.filter.copy());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}

package ru.meldaria.android.app.fragment;

import java.util.ArrayList;
import java.util.Collection;

import ru.meldaria.android.gui.MultiSpinner;
import ru.meldaria.model.BabyEvent;

/**
 * Rebuilds the filter's event classes from the checked items of the multi-spinner.
 */
final class EventClassesListener implements MultiSpinner.SelectionListener {
    final DataFilterFragment dataFilterFragment;

    EventClassesListener(DataFilterFragment dataFilterFragment) {
        this.dataFilterFragment = dataFilterFragment;
    }

    @Override
    public void onSelectionChanged(boolean[] selected) {
        // Apply filter
        // Lock to operate with filter safe
        dataFilterFragment.lock.lock();
        try {
            // Rebuild filter
            final Collection<BabyEvent> selectedClasses = new ArrayList<>();
            // Checked index i adds the group from EventTypeIndex.getGroup(i). With nothing
            // checked the class collection is empty.
            for(int index = 0; index < selected.length; index++) {
                if(selected[index]) {
                    selectedClasses.addAll(EventTypeIndex.getGroup(index));
                }
            }
            dataFilterFragment.filter.setEventClasses(selectedClasses);
        } finally {
            // Give lock free
            dataFilterFragment.lock.unlock();
        }
        // The callback runs only after the lock is released.
        if(dataFilterFragment.listener != null)
            dataFilterFragment.listener.onChanged(dataFilterFragment.filter.copy());
    }
}

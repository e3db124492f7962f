/*
 * A Runnable that attaches the given selection listener to a spinner when it runs; onCreateView
 * posts one for the preset spinner to the view's queue.
 */
package ru.meldaria.android.app.fragment;

import android.widget.AdapterView;
import android.widget.Spinner;

final class SpinnerListenerAttacher implements Runnable {
    final DataFilterFragment dataFilterFragment;
    final Spinner spinner;
    final AdapterView.OnItemSelectedListener listener;

    SpinnerListenerAttacher(DataFilterFragment dataFilterFragment, Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        this.dataFilterFragment = dataFilterFragment;
        this.spinner = spinner;
        this.listener = listener;
    }

    @Override
    public void run() {
        spinner.setOnItemSelectedListener(listener);
    }
}

/*
 * Handles a pick on the start day spinner: startDate gets the chosen day with its month, year and
 * time of day kept, the start pickers and the saved date are updated, and then the range is
 * checked. If startDate is strictly before endDate, all six date spinners turn black, the
 * date-range preset is applied to the filter and the callback gets a copy; otherwise they turn red
 * and the filter keeps its previous horizons.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.record.EventRecord;

final class StartDayListener implements DataFilterFragment.DateSelectionListener {
    final DataFilterFragment dataFilterFragment;
    final View view;
    final int[] years;

    StartDayListener(DataFilterFragment dataFilterFragment, View view, int[] years) {
        this.dataFilterFragment = dataFilterFragment;
        this.view = view;
        this.years = years;
    }

    @Override
    public void onValueSelected(int value) {
        final Calendar calendar = EventRecord.getCalendar();
        calendar.setTime(dataFilterFragment.startDate);
        // Positions are zero-based, so position 0 means day 1.
        calendar.set(Calendar.DAY_OF_MONTH, value + 1);
        // The pickers follow the new calendar before startDate is replaced, and the new date is
        // saved whatever the check below decides.
        dataFilterFragment.setStartDatePickers(view, calendar, years);
        dataFilterFragment.startDate = calendar.getTime();
        dataFilterFragment.getApp().saveDate("$data_filter_horizon0$", dataFilterFragment.startDate);
        // Stays false when the view is null or when start is not strictly before end, so equal
        // start and end also count as invalid.
        boolean apply = false;
        // Check horizon consistency
        if (view == null) {
            Clog.w(DataFilterFragment.TAG, "can-not-check-horizons[view is null]");
        } else if (dataFilterFragment.startDate.before(dataFilterFragment.endDate)) {
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_day0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_month0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_year0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_day1_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_month1_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.BLACK, R.id.data_filter_custom_dates_year1_spinner);
            apply = true;
        } else {
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_day0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_month0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_year0_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_day1_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_month1_spinner);
            dataFilterFragment.setSpinnerColor(view, Color.RED, R.id.data_filter_custom_dates_year1_spinner);
        }
        // DATE_RANGE rebuilds both horizons from startDate and endDate, whatever preset the
        // spinner shows.
        if (apply) {
            dataFilterFragment.applyPredefinedRange(EventPeriod.DATE_RANGE.ordinal());
            if (dataFilterFragment.listener != null)
                dataFilterFragment.listener.onChanged(dataFilterFragment.filter.copy());
        }
    }
}

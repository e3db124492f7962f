/*
 * Handles a pick on the start year spinner: startDate moves to the chosen year of the three-year
 * window and keeps its month, time of day and, where possible, its day. The start pickers and the
 * saved date are then updated and the range is checked. If startDate is strictly before endDate,
 * all six date spinners turn black, the date-range preset is applied to the filter and the
 * callback gets a copy; otherwise they turn red and the filter keeps its previous horizons.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.record.EventRecord;

final class StartYearListener implements DataFilterFragment.DateSelectionListener {
    final DataFilterFragment dataFilterFragment;
    final int[] years;
    final View view;

    StartYearListener(DataFilterFragment dataFilterFragment, int[] years, View view) {
        this.dataFilterFragment = dataFilterFragment;
        this.years = years;
        this.view = view;
    }

    @Override
    public void onValueSelected(int value) {
        final Calendar calendar = EventRecord.getCalendar();
        calendar.setTime(dataFilterFragment.startDate);
        // The index maps to the window: for current year Y, value 0 is Y-1, 1 is Y and 2 is Y+1.
        // February 29 becomes February 28 in a year without it, so the month does not roll over.
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The day goes to 1 before the year changes, so the month cannot roll over before
        // getActualMaximum measures it in the new year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // value must be 0, 1 or 2 to index years.
        calendar.set(Calendar.YEAR, years[value]);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // The pickers follow the clamped date; its year is always in the window, so the year
        // spinner is moved too.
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

/*
 * Handles a pick on the end month spinner: endDate moves to the chosen month and keeps its year,
 * time of day and, where the month allows, its day. The end pickers and the saved date are then
 * updated and the range is checked. If startDate is strictly before endDate, all six date spinners
 * turn black, the date-range preset is applied to the filter and the callback gets a copy;
 * otherwise they turn red and the filter keeps its previous horizons.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.record.EventRecord;

final class EndMonthListener implements DataFilterFragment.DateSelectionListener {
    final DataFilterFragment dataFilterFragment;
    final View view;
    final int[] years;

    EndMonthListener(DataFilterFragment dataFilterFragment, View view, int[] years) {
        this.dataFilterFragment = dataFilterFragment;
        this.view = view;
        this.years = years;
    }

    @Override
    public void onValueSelected(int value) {
        final Calendar calendar = EventRecord.getCalendar();
        calendar.setTime(dataFilterFragment.endDate);
        // value equals Calendar.MONTH, which is zero-based: position 0 is the first month. The day
        // and time are kept from endDate; a day past the new month's last, such as 31 in February,
        // becomes that last day, so the month does not roll over.
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The day goes to 1 before the month changes; without this, moving from the 31st into a
        // shorter month would first roll forward into the month after, and the clamp would then
        // measure the wrong month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, value);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // The pickers follow the clamped date, so a day that was cut back to the month's last day
        // is shown corrected.
        dataFilterFragment.setEndDatePickers(view, calendar, years);
        dataFilterFragment.endDate = calendar.getTime();
        dataFilterFragment.getApp().saveDate("$data_filter_horizon1$", dataFilterFragment.endDate);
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

/*
 * Builds the event filter panel: a spinner of preset periods, six day/month/year spinners for a
 * custom range that appear only for the date-range preset, and a multi-select of event groups.
 * onCreateView restores saved dates and spinner positions, builds a FilterCondition from the
 * preset and from all groups, then wires listener classes that write back into startDate, endDate
 * and filter and report a copy through the FilterCondition.Callback. The filter is changed and
 * read while holding lock, while dates and spinner state are changed from UI callbacks. Positions
 * and dates are saved with the app's saveInt and saveDate under fixed keys, so the panel reopens
 * as it was left.
 */
package ru.meldaria.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.FilterCondition;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.gui.MultiSpinner;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

/**
 * Fragment with controls for filtering event records by date range and event class.
 */
public class DataFilterFragment extends BaseFragment {

    /**
     * Date selection listener
     */
    interface DateSelectionListener {
        /**
         * Receives the zero-based position picked in one custom date spinner; setupSpinner has
         * already saved that position to preferences when this is called.
         */
        void onValueSelected(int value);
    }

    static final String TAG = FormatUtils.logTag(DataFilterFragment.class);

    /**
     * Padding around a sleep taken from history: the window opens this much before the sleep start
     * and closes this much after its end, so a sleep from 22:00:00 to 06:00:00 becomes 21:56:00 to
     * 06:04:00.
     */
    public static final long MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(4);

    /**
     * True once the six custom date spinners are built for the current view; onCreateView clears
     * it so each new view gets its own spinners.
     */
    private boolean customDatesInitialized;
    /**
     * Guards filter between applyPredefinedRange, getFilter and the event class listener.
     */
    ReentrantLock lock = new ReentrantLock(false);
    /**
     * The filter being edited; the listener classes change it in place and pass only copies to the
     * callback.
     */
    FilterCondition filter;
    /**
     * Single receiver of filter changes; it may be null, and each notifying caller checks for that
     * first.
     */
    FilterCondition.Callback listener;
    /**
     * Bounds of the custom range, kept with their time of day; the six date listeners replace them
     * and save them under the horizon keys.
     */
    Date startDate;
    Date endDate;
    /**
     * Maps a spinner id to a position that setSpinnerSelection displayed as text without selecting
     * it; that spinner's touch listener applies and removes the entry.
     */
    private Map<Integer, Integer> pendingSelections = new HashMap<>();
    /**
     * Kept even while there is no view, so a value set before onCreateView still takes effect
     * there.
     */
    private boolean typesVisible = true;
    /**
     * Last preset position handled by updateCustomDatesControl; -1 means none, so the next call
     * always does its work.
     */
    private int lastPosition = -1;

    /**
     * Returns null untouched if inflation yields no view; otherwise restores state in a fixed
     * order: dates, preset spinner, custom date controls, filter horizons, event classes, then
     * listeners, so each step finds what it needs already set.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.data_filter_fragment,
                container, false);
        if(view != null) {
            // Set bounds to horizon
            final Calendar calendar = Calendar.getInstance();
            // Start of the day
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A saved start wins; with none, the range starts at today's midnight.
            startDate = getApp().loadDate("$data_filter_horizon0$", calendar.getTime());
            // End of the day
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            // Same for the end, defaulting to 23:59:59.999 today, so the default range covers
            // exactly one day.
            endDate = getApp().loadDate("$data_filter_horizon1$", calendar.getTime());
            // Controls
            final ViewGroup customDatesLayout = findView(view, R.id.data_filter_fragment_$custom_dates$_linear_layout);
            final Spinner predefinedRangeSpinner = findView(view, R.id.data_filter_fragment_$dates_range$_multi_spinner);
            final ArrayAdapter<CharSequence> predefinedRangeAdapter =
                    ArrayAdapter.createFromResource(getActivity(), R.array.data_filter_predefined_dates_range,
                            R.layout.default_spinner_first_item_layout);
            predefinedRangeAdapter.setDropDownViewResource(R.layout.default_spinner_dropdown_item_layout);
            predefinedRangeSpinner.setAdapter(predefinedRangeAdapter);
            // Restore previous selection
            final int spinnerPos = getApp().loadInt("$data-filter-predefined-dates-range-item-position$", 0);
            // Restores the saved preset; position 0 is used when nothing was saved.
            predefinedRangeSpinner.setSelection(spinnerPos);
            // A new view has no pickers yet, so the update below runs and builds them again.
            lastPosition = -1;
            customDatesInitialized = false;
            // Update view states
            updateCustomDatesControl(view, spinnerPos, customDatesLayout);
            // Set defaults
            filter = new FilterCondition();
            // Horizons are set from the restored preset before any listener is attached, so the
            // filter is usable even if no selection event arrives.
            applyPredefinedRange(spinnerPos);
            // Classes
            final Collection<BabyEvent> eventClasses = new ArrayList<>();
            // The filter starts with the classes of every group included; a null group is skipped.
            for(int index = 0; index < EventTypeIndex.groupCount(); index++) {
                final Collection<? extends BabyEvent> classes = EventTypeIndex.getGroup(index);
                if(classes != null) eventClasses.addAll(classes);
            }
            filter.setEventClasses(eventClasses);
            // Set listeners
            final PredefinedRangeListener predefinedRangeListener =
                    new PredefinedRangeListener(this, view, customDatesLayout);
            // From here on, a pick on the preset spinner refreshes the custom dates layout, saves
            // the position, rebuilds the horizons and notifies the listener.
            predefinedRangeSpinner.setOnItemSelectedListener(predefinedRangeListener);
            // Events types
            final String[] eventClassNames = getResources()
                    .getStringArray(R.array.baby_block_events_enum);
            final MultiSpinner classesSpinner = findView(view, R.id.data_filter_fragment_$event_classes$_multi_spinner);
            // Each checked entry of the multi-select stands for the group with the same index,
            // which EventClassesListener collects into the filter.
            classesSpinner.setItems(Arrays.asList(eventClassNames), "#",
                    new EventClassesListener(this));
            // Set spinner control listener in UI-thread
            view.post(new SpinnerListenerAttacher(this, predefinedRangeSpinner, predefinedRangeListener));
            // Applies typesVisible, which setTypesFilterVisible may have stored before this view
            // existed.
            updateTypesFilterVisibility(view);
        }
        return view;
    }

    /**
     * Update custom dates controls state in view
     * @param position position of the selected item in the list
     */
    void updateCustomDatesControl(final View view, final int position, final ViewGroup customDatesLayout) {
        // Does nothing when position equals lastPosition, so repeated events for one preset
        // rebuild nothing. Any preset other than the date range hides the custom layout; the date
        // range builds the six spinners once per view, moves them to startDate and endDate, then
        // shows the layout.
        if(lastPosition != position) {
            lastPosition = position;
            if (position != EventPeriod.DATE_RANGE.ordinal()) {
                customDatesLayout.setVisibility(View.GONE);
            } else {
                // With no view, only a warning is logged and the layout is shown without any
                // spinner setup.
                if (view == null) {
                    Clog.w(TAG, "can-not-update-custom-dates-control[view is null]");
                } else if (!customDatesInitialized) {
                    final Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    // Ascending window centred on the current year Y, i.e. {Y-1, Y, Y+1}; the year
                    // spinners' default position 1 and the binarySearch in the picker setters both
                    // rely on this order.
                    final int[] years = new int[]{year - 1, year, year + 1};
                    // Default positions are zero-based: on the 15th of the third month the day
                    // spinner defaults to 14 and the month spinner to 2; a position saved under
                    // the key takes precedence in setupSpinner.
                    setupSpinnerFromResource(view, day - 1, "$data-filter-custom-dates-day0-item-position$",
                            R.id.data_filter_custom_dates_day0_spinner,
                            R.array.data_filter_custom_dates_days,
                            new StartDayListener(this, view, years));
                    setupSpinnerFromResource(view, month, "$data-filter-custom-dates-month0-item-position$",
                            R.id.data_filter_custom_dates_month0_spinner,
                            R.array.data_filter_custom_dates_months,
                            new StartMonthListener(this, view, years));
                    // Year spinners default to position 1, the current year.
                    setupYearSpinner(view, "$data-filter-custom-dates-year0-item-position$",
                            R.id.data_filter_custom_dates_year0_spinner,
                            years, new StartYearListener(this, years, view));
                    setupSpinnerFromResource(view, day - 1,
                            "$data-filter-custom-dates-day1-item-position$",
                            R.id.data_filter_custom_dates_day1_spinner,
                            R.array.data_filter_custom_dates_days, new EndDayListener(this, view, years));
                    setupSpinnerFromResource(view, month, "$data-filter-custom-dates-month1-item-position$",
                            R.id.data_filter_custom_dates_month1_spinner,
                            R.array.data_filter_custom_dates_months, new EndMonthListener(this, view, years));
                    setupYearSpinner(view, "$data-filter-custom-dates-year1-item-position$",
                            R.id.data_filter_custom_dates_year1_spinner, years,
                            new EndYearListener(this, years, view));
                    // Set custom dates pick-ups
                    calendar.setTime(startDate);
                    // setSpinnerSelection never calls setSelection, so these two calls on their
                    // own raise no selection event and call no date listener.
                    setStartDatePickers(view, calendar, years);
                    calendar.setTime(endDate);
                    setEndDatePickers(view, calendar, years);
                    customDatesInitialized = true;
                }
                customDatesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update end date values on GUI
     * @param calendar current calendar instance
     * @param years year values
     */
    void setEndDatePickers(final View view, final Calendar calendar, final int[] years) {
        // Shows the calendar's day, month and year in the end spinners: the day is shifted to a
        // zero-based position, the month is already zero-based, and the year is looked up in the
        // window.
        setSpinnerSelection(view, calendar.get(Calendar.DAY_OF_MONTH) - 1,
                R.id.data_filter_custom_dates_day1_spinner,
                "$data-filter-custom-dates-day1-item-position$");
        setSpinnerSelection(view, calendar.get(Calendar.MONTH),
                R.id.data_filter_custom_dates_month1_spinner,
                "$data-filter-custom-dates-month1-item-position$");
        // binarySearch needs years sorted ascending; a year outside the window, such as Y+2
        // against {Y-1, Y, Y+1}, gives a negative result and leaves the year spinner as it was.
        int year = Arrays.binarySearch(years, calendar.get(Calendar.YEAR));
        if(year >= 0) setSpinnerSelection(view, year,
                R.id.data_filter_custom_dates_year1_spinner,
                "$data-filter-custom-dates-year1-item-position$");
    }

    /**
     * Update start date values of GUI
     * @param calendar current calendar instance
     * @param years year values
     */
    void setStartDatePickers(final View view, final Calendar calendar, final int[] years) {
        // Same steps as setEndDatePickers, applied to the start spinners and their keys.
        setSpinnerSelection(view, calendar.get(Calendar.DAY_OF_MONTH) - 1,
                R.id.data_filter_custom_dates_day0_spinner,
                "$data-filter-custom-dates-day0-item-position$");
        setSpinnerSelection(view, calendar.get(Calendar.MONTH),
                R.id.data_filter_custom_dates_month0_spinner,
                "$data-filter-custom-dates-month0-item-position$");
        int year = Arrays.binarySearch(years, calendar.get(Calendar.YEAR));
        if(year >= 0) {
            setSpinnerSelection(view, year, R.id.data_filter_custom_dates_year0_spinner,
                    "$data-filter-custom-dates-year0-item-position$");
        }
    }

    /**
     * Update spinner selected item text color
     * @param view  view that contains spinner
     * @param color  text's color
     * @param spinnerId  id of the spinner
     */
    void setSpinnerColor(final View view, final int color, final int spinnerId) {
        // The colour change is posted to the spinner's queue; it needs the selected item view to
        // be a TextView.
        final Spinner spinner = findView(view, spinnerId);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) spinner.getSelectedView()).setTextColor(color);
            }
        });
    }

    /**
     * Set spinner selected item in UI-thread
     * @param view  view that contains spinner
     * @param position  new selection position
     * @param spinnerId  id of spinner control in the view
     * @param preferenceKey  preference key to store value
     */
    private void setSpinnerSelection(final View view, final int position, final int spinnerId, final String preferenceKey) {
        // Rather than selecting, this replaces the shown text, saves the position and queues it in
        // pendingSelections, so the spinner's real selection and its date listener catch up only
        // at the next touch. Nothing happens when the spinner already has that position.
        final Spinner spinner = findView(view, spinnerId);
        // As result of this operation
        // onItemSelected event could be raised.
        // Here good solution is to remember current value
        // and restore at the nearest touch event.
        if(position != spinner.getSelectedItemPosition()) {
            // position must lie within the adapter's range or getItem fails; the item is read now,
            // so the posted task shows this value.
            final String item = (String)spinner.getAdapter().getItem(position);
            // A later call for the same spinner replaces an earlier pending position.
            pendingSelections.put(spinnerId, position);
            getApp().saveInt(preferenceKey, position);
            // The text is set from a posted task on the UI queue; if there is no selected view at
            // that point, nothing is shown.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    TextView view = (TextView) spinner.getSelectedView();
                    if(view != null) {
                        view.setText(item);
                    }
                }
            });
        }
    }

    /**
     * Builds a spinner from a string-array resource; value is the default position, used only when
     * nothing was saved under preferenceKey.
     */
    private void setupSpinnerFromResource(final View view, final int value, final String preferenceKey,
                                          final int spinnerId, final int stringArrayId, final DateSelectionListener listener) {
        setupSpinner(view, value, preferenceKey, spinnerId, listener,
                ArrayAdapter.createFromResource(getActivity(), stringArrayId, R.layout.default_spinner_first_item_layout));
    }

    /**
     * Builds a three-entry spinner labelled with the years as decimal strings; years must hold at
     * least three values.
     */
    private void setupYearSpinner(final View view, final String preferenceKey, final int spinnerId,
                                  final int[] years, final DateSelectionListener listener) {
        final String[] strings = new String[3];
        for(int index = 0; index < 3; index++) strings[index] = Integer.toString(years[index]);
        // Position 1 is the middle of the window, the current year.
        setupSpinner(view, 1, preferenceKey, spinnerId,
                listener,
                new ArrayAdapter<CharSequence>(getActivity(), R.layout.default_spinner_first_item_layout, strings));
    }

    /**
     * Common setup: adapter, restored selection, a touch hook that applies a pending selection,
     * and a selection hook that saves the position and forwards it to the date listener.
     */
    private void setupSpinner(final View view, final int defPosition, final String preferenceKey,
                              final int spinnerId, final DateSelectionListener listener, final ArrayAdapter<CharSequence> adapter) {
        final Spinner spinner = findView(view, spinnerId);
        adapter.setDropDownViewResource(R.layout.default_spinner_dropdown_item_layout);
        spinner.setAdapter(adapter);
        // The saved position is used first, defPosition otherwise.
        spinner.setSelection(getApp().loadInt(preferenceKey, defPosition));
        // Restore a pending selection on the first touch
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // remove makes each pending position apply only once; selecting it lets the date
                // listener catch up with the value the spinner already displays.
                final Integer position = pendingSelections.remove(spinnerId);
                if(position != null) spinner.setSelection(position);
                // Do not consume event
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saving before the callback keeps the position even when the listener then finds
                // the range invalid.
                getApp().saveInt(preferenceKey, position);
                listener.onValueSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Configure filter for specified predefined value
     * @param which code in the spinner
     */
    void applyPredefinedRange(final int which) {
        // Under lock, stores the preset in the filter flags and sets both horizons from it: the
        // custom range, today, yesterday, or a sleep from history padded by MARGIN_MILLIS. A
        // period with no case below only updates the flags and leaves the horizons as they were.
        lock.lock();
        try {
            filter.setFlags(which);
            // Set to now, so TODAY and the no-sleep fallbacks use today's date.
            final Calendar calendar = EventRecord.getCalendar();
            final long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now);
            final HistoryDatabase historyDb = getApp().getHistoryDatabase();
            switch (EventPeriod.ofOrdinal(which)) {
                // Dates range
                case DATE_RANGE:
                    // The start bound is midnight of startDate's day and the end bound
                    // 23:59:59.999 of endDate's day, whatever times the dates hold.
                    calendar.setTime(startDate);
                    // Start of the day
                    setStartOfDay(calendar);
                    calendar.setTime(endDate);
                    // End of the day
                    setEndOfDay(calendar);
                    break;
                // Today
                case TODAY:
                    applyDateRange(calendar);
                    break;
                // Yesterday
                case YESTERDAY:
                    // Steps back 24 hours from now and takes that day's bounds.
                    calendar.setTimeInMillis(now - TimeUnit.DAYS.toMillis(1));
                    applyDateRange(calendar);
                    break;
                // Previous sleep
                case PREV_SLEEP: {
                    // Fetches up to two latest starts and two latest ends; the first entry of the
                    // start list is the sleep shown.
                    final Map<BabyEvent, List<EventRecord>> latest =
                            historyDb.getRecentByClass(
                                    BabyEvent.START_BABY_SLEEP, 2,
                                    BabyEvent.END_BABY_SLEEP, 2);
                    List<EventRecord> list;
                    EventRecord startSleepEvent = null;
                    if ((list = latest.get(BabyEvent.START_BABY_SLEEP)) != null
                            && !list.isEmpty()) startSleepEvent = list.get(0);
                    if (startSleepEvent != null) {
                        // The window opens MARGIN_MILLIS before the sleep start.
                        filter.setHorizonStart(
                                startSleepEvent.getTime().getTime() - MARGIN_MILLIS);
                        if ((list = latest.get(BabyEvent.END_BABY_SLEEP)) != null
                                && !list.isEmpty()) {
                            // Takes the first end, in list order, that lies strictly after the
                            // start. Example: a start at T with ends at T-30min and T+8h gives an
                            // end of T+8h plus the margin; with no end after T the window runs to
                            // now.
                            boolean found = false;
                            for (EventRecord record : list) {
                                if (record.getTime().after(startSleepEvent.getTime())) {
                                    filter.setHorizonEnd(
                                            record.getTime().getTime() + MARGIN_MILLIS);
                                    found = true;
                                    break;
                                }
                            }
                            // No sleep end after the start: sleep still lasts
                            if (!found) filter.setHorizonEnd(now);
                        } else {
                            // With no end recorded at all, the window also runs to now.
                            filter.setHorizonEnd(now);
                        }
                    } else {
                        // If there was no sleep event
                        // select "today" pre-set.
                        applyDateRange(calendar);
                    }
                }
                    break;
                // Last sleep
                case SLEEP: {
                    // Only the single latest start and the single latest end are fetched.
                    final Map<BabyEvent, List<EventRecord>> latest =
                            historyDb.getRecentByClass(
                                    BabyEvent.START_BABY_SLEEP, 1,
                                    BabyEvent.END_BABY_SLEEP, 1);
                    List<EventRecord> list;
                    EventRecord startSleepEvent = null;
                    if ((list = latest.get(BabyEvent.START_BABY_SLEEP)) != null
                            && !list.isEmpty()) startSleepEvent = list.get(0);
                    if (startSleepEvent != null) {
                        filter.setHorizonStart(
                                startSleepEvent.getTime().getTime() - MARGIN_MILLIS);
                        EventRecord endSleepEvent = null;
                        if ((list = latest.get(BabyEvent.END_BABY_SLEEP)) != null
                                && !list.isEmpty()) endSleepEvent = list.get(0);
                        // An end equal to or later than the start closes the window with the
                        // margin added; an earlier end leaves the window running to now.
                        if (endSleepEvent != null
                                && !endSleepEvent.getTime().before(startSleepEvent.getTime())) {
                            filter.setHorizonEnd(
                                    endSleepEvent.getTime().getTime() + MARGIN_MILLIS);
                        } else {
                            filter.setHorizonEnd(now);
                        }
                    } else {
                        // If there was no sleep event
                        // select "today" pre-set.
                        applyDateRange(calendar);
                    }
                }
                break;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both setters change only time-of-day fields and leave the date alone, so both bounds come
     * from the same day.
     */
    private void applyDateRange(final Calendar calendar) {
        // Start of the day
        setStartOfDay(calendar);
        // End of the day
        setEndOfDay(calendar);
    }

    /**
     * Inclusive end of the day, one millisecond before the next midnight.
     */
    private void setEndOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        filter.setHorizonEnd(calendar.getTimeInMillis());
    }

    /**
     * Midnight at the start of the calendar's day, in that calendar's time zone.
     */
    private void setStartOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        filter.setHorizonStart(calendar.getTimeInMillis());
    }

    /**
     * Get filter condition
     * @return copy of the current {@link ru.meldaria.android.app.history.FilterCondition}
     */
    public final FilterCondition getFilter() {
        // The copy is taken while holding lock, so it never sees a filter that
        // applyPredefinedRange or the event class listener has only partly changed.
        lock.lock();
        try {
            return filter.copy();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Set listener to receive notification about filter condition changes
     * @param listener  callback listener
     */
    public final void setFilterListener(final FilterCondition.Callback listener) {
        // Replaces any earlier listener; null stops notifications.
        this.listener = listener;
    }

    /**
     * Set state of the filter controls.
     * @param visible  declares whether filter should list types of the events
     */
    public final void setTypesFilterVisible(final boolean visible) {
        // Set current state
        this.typesVisible = visible;
        // Update UI
        updateTypesFilterVisibility(getView());
    }

    /**
     * Without a view it only logs a warning; otherwise the change is posted and reads typesVisible
     * when it runs, so the latest value wins.
     */
    private void updateTypesFilterVisibility(final View view) {
        if(view == null) {
            Clog.w(TAG, "can-not-update-types-filter-visibility[view is null]");
        } else {
            final View spinnerView = findView(view, R.id.data_filter_fragment_$event_classes$_multi_spinner);
            spinnerView.post(new Runnable() {
                @Override
                public void run() {
                    if (typesVisible) spinnerView.setVisibility(View.VISIBLE);
                    else spinnerView.setVisibility(View.GONE);
                }
            });
        }
    }
}

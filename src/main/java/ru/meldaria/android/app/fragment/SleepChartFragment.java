/*
 * Shows history events as a time-based AChartEngine bar chart, with one series each for sleep
 * bounds, feeding, motion, noise and cry. onCreateView builds the dataset and renderers, attaches
 * the chart, installs a DataFilterFragment and, once the view is posted, applies that fragment's
 * first filter. Both that posted task and onChanged go through updateFilter, which hands a task to
 * getApp().execute that empties all five series, refills them from
 * HistoryDatabase.streamEventsBetween over the filter's horizon, resets axis ranges and legend
 * items, then repaints. currentFilter holds the last applied filter so that an equal filter is
 * skipped.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.EventMerger;
import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.FilterCondition;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.android.app.upnp.StateInfo;

/**
 * Implements FilterCondition.Callback so the DataFilterFragment created in onCreateView can push
 * filter changes into onChanged.
 */
public class SleepChartFragment extends ParentsBlockAlertFragment implements FilterCondition.Callback {

    private static final String TAG = FormatUtils.logTag(SleepChartFragment.class);

    private GraphicalView chartView;

    /**
     * Series are added to the dataset in the same order as their renderers are added to
     * chartRenderer (sleep, eat, motion, noise, cry); AChartEngine pairs series and renderer by
     * index, so reordering only one of them swaps colors between types.
     */
    private XYMultipleSeriesDataset chartDataset;
    private XYMultipleSeriesRenderer chartRenderer;

    XYSeriesRenderer sleepRenderer;
    TimeSeries motionSeries;
    TimeSeries crySeries;
    TimeSeries noiseSeries;
    TimeSeries sleepSeries;
    TimeSeries eatSeries;
    XYSeriesRenderer eatRenderer;
    XYSeriesRenderer motionRenderer;
    XYSeriesRenderer noiseRenderer;
    XYSeriesRenderer cryRenderer;
    /**
     * Last filter passed to updateFilter; it is assigned only after updateFilter returns, so the
     * equality check inside updateFilter compares against the previous filter (null on the first
     * call, which forces a load).
     */
    FilterCondition currentFilter;

    /**
     * Registered with the history database, but its onEventAdded has an empty body, so the chart
     * is only rebuilt through updateFilter.
     */
    private ChartFilterListener eventListener;
    DisplayMetrics displayMetrics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.parents_block_sleep_chart_fragment, container, false);
        if (view != null) {
            ViewGroup traces = (ViewGroup) view.findViewById(R.id.sleep_chart_view);
            final HistoryDatabase database = getApp().getHistoryDatabase();

            displayMetrics = getResources().getDisplayMetrics();
            // 13sp is converted to pixels so legend and axis labels follow the user's font scale.
            float textSize = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, displayMetrics);
            chartRenderer = new XYMultipleSeriesRenderer();
            chartRenderer.setApplyBackgroundColor(true);
            int backgroundColor = getResources().getColor(R.color.first_screen_background);
            chartRenderer.setBackgroundColor(backgroundColor);
            chartRenderer.setFitLegend(true);
            chartRenderer.setAntialiasing(true);
            chartRenderer.setMarginsColor(backgroundColor);
            chartRenderer.setLegendTextSize(textSize);
            chartRenderer.setLabelsTextSize(textSize);
            // Series titles are taken from this array by EventTypeIndex.indexOf, so the array must
            // be ordered the way EventTypeIndex expects.
            String[] events = getResources().getStringArray(R.array.baby_block_events_enum);
            String sleep = getResources().getString(R.string.sleep_bounds);
            motionSeries = new TimeSeries(events[EventTypeIndex.indexOf(BabyEvent.MOTION)]);
            crySeries = new TimeSeries(events[EventTypeIndex.indexOf(BabyEvent.CRY)]);
            noiseSeries = new TimeSeries(events[EventTypeIndex.indexOf(BabyEvent.NOISE)]);
            // Start and end of sleep share one series, so it gets a separate title string instead
            // of an entry from the events array.
            sleepSeries = new TimeSeries(sleep);
            eatSeries = new TimeSeries(events[EventTypeIndex.indexOf(BabyEvent.BABY_EAT)]);
            // Shared by the X label formatter below; it uses the device's default locale and time
            // zone.
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            chartDataset = new XYMultipleSeriesDataset();
            chartDataset.addSeries(sleepSeries);
            sleepRenderer = new XYSeriesRenderer();
            sleepRenderer.setColor(Color.RED);
            sleepRenderer.setLineWidth(2);
            chartRenderer.addSeriesRenderer(sleepRenderer);
            chartDataset.addSeries(eatSeries);
            eatRenderer = new XYSeriesRenderer();
            eatRenderer.setColor(Color.YELLOW);
            eatRenderer.setLineWidth(2);
            chartRenderer.addSeriesRenderer(eatRenderer);
            chartDataset.addSeries(motionSeries);
            motionRenderer = new XYSeriesRenderer();
            motionRenderer.setColor(Color.parseColor("#a0000080"));
            chartRenderer.addSeriesRenderer(motionRenderer);
            chartDataset.addSeries(noiseSeries);
            noiseRenderer = new XYSeriesRenderer();
            noiseRenderer.setColor(Color.parseColor("#a0007e36"));
            chartRenderer.addSeriesRenderer(noiseRenderer);
            chartDataset.addSeries(crySeries);
            cryRenderer = new XYSeriesRenderer();
            cryRenderer.setColor(Color.parseColor("#a0ff69b4"));
            chartRenderer.addSeriesRenderer(cryRenderer);
            chartRenderer.setZoomButtonsVisible(true);
            chartView = ChartFactory
                    .getBarChartView(getActivity(), chartDataset, chartRenderer,
                                     BarChart.Type.DEFAULT);
            chartRenderer.setClickEnabled(true);
            chartRenderer.setSelectableBuffer(10);
            chartRenderer.clearXTextLabels();
            // TimeSeries stores each Date as epoch milliseconds, so X label values are instants
            // and this formatter renders them as HH:mm.
            chartRenderer.setXLabelFormat(new NumberFormat() {

                @Override
                public StringBuffer format(double value, StringBuffer buffer,
                                           FieldPosition position) {
                    // AChartEngine passes label positions as doubles; rounding to the nearest
                    // millisecond gives a long that Date accepts, e.g. 1000.6 becomes 1001.
                    long longValue = Math.round(value);
                    buffer.append(timeFormat.format(new Date(longValue)));
                    return buffer;
                }

                @Override
                public StringBuffer format(long value, StringBuffer buffer,
                                           FieldPosition field) {
                    buffer.append(timeFormat.format(new Date(value)));
                    return buffer;
                }

                @Override
                public Number parse(String string,
                                    ParsePosition position) {
                    return Long.valueOf(string);
                }
            });
            chartRenderer.setXLabelsAlign(Paint.Align.LEFT);
            chartRenderer.setYLabelsAlign(Paint.Align.LEFT);
            chartView.setBackgroundColor(backgroundColor);
            chartRenderer.setShowGrid(true); // we show the grid
            traces.addView(chartView);
            chartView.repaint();
            // Drops a listener left from an earlier onCreateView before the field is replaced, so
            // the database never holds two listeners from this fragment.
            unregisterListener(database);
            if (eventListener != null) {
                database.removeListener(eventListener);
            }
            eventListener = new ChartFilterListener();
            database.addListener(eventListener);
            // The filter fragment is swapped into the placeholder under a fixed tag, replacing
            // whatever fragment the placeholder held before.
            android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
            final DataFilterFragment filterFragment = new DataFilterFragment();
            filterFragment.setTypesFilterVisible(true);
            transaction.replace(R.id.data_filter_fragment_placeholder, filterFragment,
                                   "$data-filter-fragment-tag$");
            transaction.commit();
            // commit() is asynchronous, so the filter fragment is not attached yet when its
            // listener is set here.
            filterFragment.setFilterListener(this);
            // Posted so it runs after onCreateView has returned; only then does getView() return
            // non-null, which updateFilter requires.
            view.post(new Runnable() {

                @Override
                public void run() {
                    FilterCondition filter = filterFragment.getFilter();
                    updateFilter(filter);
                    // Assigned after updateFilter so that the first call sees currentFilter as
                    // null and loads data.
                    currentFilter = filter;
                }
            });
        }
        AnalyticsTracker.getInstance(getApp())
                        .markScreenShown(AnalyticsTracker.ScreenName.PARENTS_GRAPHICS_SCREEN);
        return view;
    }

    /**
     * Logs and returns when there is no view, and does nothing when the filter equals
     * currentFilter; otherwise resets the X bounds and queues a full reload of the chart through
     * getApp().execute.
     */
    private void updateFilter(final FilterCondition filter) {
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-apply-filter-condition[view is null]");
        } else if ((currentFilter == null) || !currentFilter.equals(filter)) {
            final HistoryDatabase database = getApp().getHistoryDatabase();
            // Infinite bounds make max minus min infinite, so the range check in the task takes
            // its reset branch for the new filter.
            this.chartRenderer.setXAxisMax(Double.POSITIVE_INFINITY);
            this.chartRenderer.setXAxisMin(Double.NEGATIVE_INFINITY);
            // Local copies captured by the anonymous Runnable below.
            final XYMultipleSeriesRenderer renderer = this.chartRenderer;
            final GraphicalView chart = this.chartView;
            getApp().execute(new Runnable() {
                @Override
                public void run() {
                    // Every legend item is hidden and every series emptied first; the tail of this
                    // task re-shows legend items only for the types the filter accepts.
                    motionRenderer.setShowLegendItem(false);
                    motionSeries.clearSeriesValues();
                    noiseRenderer.setShowLegendItem(false);
                    noiseSeries.clearSeriesValues();
                    cryRenderer.setShowLegendItem(false);
                    crySeries.clearSeriesValues();
                    sleepRenderer.setShowLegendItem(false);
                    sleepSeries.clearSeriesValues();
                    eatRenderer.setShowLegendItem(false);
                    eatSeries.clearSeriesValues();
                    long now = System.currentTimeMillis();
                    // For the TODAY period the upper bound is capped at the current time, e.g.
                    // horizon end 23:59 and now 14:00 give top 14:00; any other period uses the
                    // horizon end as is.
                    long top =
                            (filter.getFlags() == EventPeriod.TODAY.ordinal()) ? Math.min(filter.getHorizonEnd(),
                                                                                   now
                                                                                  )
                                                                        : filter.getHorizonEnd();
                    // Records in the filter's time window and event classes arrive in onEvents and
                    // are appended to the series matching their event type.
                    database.streamEventsBetween(
                            filter.getHorizonStart(), top, filter.getEventClasses(),
                            new HistoryDatabase.EventsCallback() {
                                @Override
                                public void onEvents(
                                        Collection<EventRecord> events) {
                                    for (EventRecord record : events) {
                                        Date date = record.getTime();
                                        // Counts are capped at 10 so bars stay below the Y maximum
                                        // of 11 used below, e.g. a count of 25 is drawn as 10;
                                        // sleep and eat entries use 11, the full height.
                                        int count =
                                                Math.min(record.getCount(), 10);
                                        BabyEvent babyEvent = BabyEvent.fromIndex(record.getEventCode());
                                        // Event types without a case here are not plotted.
                                        switch (babyEvent) {
                                            case MOTION:
                                                motionSeries.add(date, count);
                                                break;
                                            case CRY:
                                                crySeries.add(date, count);
                                                break;
                                            case NOISE:
                                                noiseSeries.add(date, count);
                                                break;
                                            case START_BABY_SLEEP:
                                            case END_BABY_SLEEP:
                                                // Start and end of sleep both become full-height red
                                                // marks in one series; the chart does not tell them
                                                // apart.
                                                sleepSeries.add(date, 11);
                                                break;
                                            case BABY_EAT:
                                                eatSeries.add(date, 11);
                                        }
                                    }
                                }
                            }, 30, EventMerger.MergeMode.SEPARATE
                    );

                    // The visible range is reset only when it is unset (infinite) or lies wholly
                    // outside from..top; otherwise the user's current pan and zoom survive the
                    // reload.
                    long from = filter.getHorizonStart();
                    if (Double.isInfinite(renderer.getXAxisMax() -
                                          renderer.getXAxisMin()) ||
                        (renderer.getXAxisMin() > top) ||
                        (renderer.getXAxisMax() < from)) {
                        // TODAY opens on the last ten minutes, e.g. top 14:00 gives 13:50 to
                        // 14:00; other periods open on the whole horizon.
                        long start = (filter.getFlags() == EventPeriod.TODAY.ordinal()) ?
                               (top - 10 * 60 * 1000) : from;
                        // AChartEngine range arrays are xMin, xMax, yMin, yMax, so the Y axis is
                        // fixed at 0 to 11 to fit the capped counts and the height-11 marks.
                        renderer.setRange(
                                new double[]{start, top, 0, 11}
                        );
                    }
                    // Initial range and pan limits both span the full horizon, so panning cannot
                    // leave the queried window.
                    renderer.setInitialRange(
                            new double[]{from, top, 0, 11}
                    );
                    renderer.setPanLimits(
                            new double[]{from, top, 0, 11}
                    );
                    renderer.setClickEnabled(false);

                    // Zooming in stops at a five-minute X span (300000 ms).
                    long dt = TimeUnit.MINUTES.toMillis(5);
                    renderer.setZoomInLimitX(dt);
                    renderer.setZoomInLimitY(11);
                    renderer.setBarSpacing(0.5D);
                    // Bar width of 5.3dp is converted to pixels for the screen density.
                    float width = TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    5.3f, displayMetrics
                                                   );
                    renderer.setBarWidth(width);
                    renderer.setXLabelsColor(Color.DKGRAY);
                    sleepRenderer.setLineWidth(1);
                    sleepRenderer.setBarWidth(1);
                    sleepRenderer.setChartValuesSpacing(1);
                    sleepRenderer.setPointStrokeWidth(1);
                    eatRenderer.setLineWidth(1);
                    eatRenderer.setBarWidth(1);
                    eatRenderer.setChartValuesSpacing(1);
                    eatRenderer.setPointStrokeWidth(1);
                    // Pan and zoom are horizontal only; the Y axis keeps its 0 to 11 scale.
                    renderer.setPanEnabled(true, false);
                    renderer.setZoomEnabled(true, false);
                    renderer.setZoomRate(1.1f);
                    renderer.setBarSpacing(0.5);
                    renderer.setMargins(new int[] {2, 2, 2, 2});
                    renderer.setApplyBackgroundColor(true);
                    if (filter.accepts(BabyEvent.MOTION)) {
                        motionRenderer.setShowLegendItem(true);
                    }
                    if (filter.accepts(BabyEvent.NOISE)) {
                        noiseRenderer.setShowLegendItem(true);
                    }
                    if (filter.accepts(BabyEvent.CRY)) {
                        cryRenderer.setShowLegendItem(true);
                    }
                    // The shared sleep series shows its legend item when the filter accepts either
                    // start or end of sleep.
                    if (filter.accepts(BabyEvent.START_BABY_SLEEP) ||
                        filter.accepts(BabyEvent.END_BABY_SLEEP)) {
                        sleepRenderer.setShowLegendItem(true);
                    }
                    if (filter.accepts(BabyEvent.BABY_EAT)) {
                        eatRenderer.setShowLegendItem(true);
                    }
                    // Redraws the chart with the rebuilt series, ranges and legend.
                    chart.repaint();
                }
            });
        }
    }

    /**
     * Null-safe; the eventListener field is kept, so the next onCreateView can remove it again
     * before creating a new one.
     */
    private void unregisterListener(HistoryDatabase database) {
        if ((database != null) && (eventListener != null)) {
            database.removeListener(eventListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is registered again only on the next onCreateView.
        unregisterListener(getApp().getHistoryDatabase());
        AnalyticsTracker.getInstance(getApp())
                        .trackScreenHidden(AnalyticsTracker.ScreenName.PARENTS_GRAPHICS_SCREEN);
    }

    @Override
    public void onChanged(FilterCondition filter) {
        updateFilter(filter);
        currentFilter = filter;
    }

    @Override
    public void onEnabled() {

    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onPingStatusChanged(StateInfo statusItem) {
        updateFooter(statusItem);
    }

    private final class ChartFilterListener implements EventListener {

        @Override
        public void onEventAdded(EventRecord event) {
        }
    }
}

/*
 * Shows event statistics in a ListView backed by StatsAdapter, with a DataFilterFragment whose
 * type filter is hidden. onCreateView sets up the list, registers a StatListener with
 * HistoryDatabase so new events are appended live, installs the filter fragment and, once the view
 * is posted, loads stats for that fragment's first filter. updateFilter reloads through
 * adapter.loadStats on getApp().execute only when the filter differs from currentFilter, and
 * StatListener reads the same field to drop events the filter rejects.
 */
package ru.meldaria.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.FilterCondition;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.image.StatsAdapter;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.android.app.upnp.StateInfo;

public class StatFragment extends ParentsBlockAlertFragment implements FilterCondition.Callback {

    private static final String TAG = FormatUtils.logTag(StatFragment.class);

    /**
     * Last filter passed to updateFilter; while it is null, StatListener adds every incoming
     * event.
     */
    FilterCondition currentFilter;

    private StatListener statListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.parents_block_stat_fragment, container, false);
        if (view != null) {
            final ListView list = findView(view, R.id.parents_block_stat_fragment_$stat$_list_view);
            final HistoryDatabase database = getApp().getHistoryDatabase();
            final StatsAdapter adapter = new StatsAdapter(getActivity(), database);
            list.setAdapter(adapter);
            // Posted so the selection is made after the list has been attached; it selects the
            // last row.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(adapter.getCount() - 1);
                }
            });
            // Drops a listener left from an earlier onCreateView before the field is replaced, so
            // only one StatListener stays registered.
            unregisterListener(database);
            statListener = new StatListener(adapter, list);
            database.addListener(statListener);
            android.support.v4.app.FragmentTransaction transaction;
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            final DataFilterFragment filterFragment = new DataFilterFragment();
            filterFragment.setTypesFilterVisible(false);
            transaction.replace(R.id.parents_block_stat_fragment_$data_filter$_frame_layout, filterFragment,
                    "$data-filter-fragment-tag$"
            );
            transaction.commit();
            filterFragment.setFilterListener(this);
            listenToService(this);
            // Posted so it runs after onCreateView has returned, when getView() is non-null;
            // currentFilter is set after updateFilter so the first call sees null and loads.
            view.post(new Runnable() {

                @Override
                public void run() {
                    FilterCondition filter = filterFragment.getFilter();
                    updateFilter(filter);
                    currentFilter = filter;
                }
            });
        }
        AnalyticsTracker.getInstance(getApp())
                        .markScreenShown(AnalyticsTracker.ScreenName.PARENTS_STAT_SCREEN);
        return view;
    }

    private void updateFilter(final FilterCondition filter) {
        View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-apply-filter-condition[view is null]");
        } else if ((currentFilter == null) || !currentFilter.equals(filter)) {
            // The adapter is read back from the list in the current view; the cast relies on
            // onCreateView having set a StatsAdapter.
            final ListView list = findView(view, R.id.parents_block_stat_fragment_$stat$_list_view);
            final StatsAdapter adapter = (StatsAdapter) list.getAdapter();
            getApp().execute(new Runnable() {
                @Override
                public void run() {
                    // The list is passed along with the filter, so loadStats works with both the
                    // view and the filter.
                    adapter.loadStats(list, filter);
                }
            });
        }
    }

    private void unregisterListener(HistoryDatabase database) {
        if ((database != null) && (statListener != null)) {
            database.removeListener(statListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is registered again only on the next onCreateView.
        unregisterListener(getApp().getHistoryDatabase());
        AnalyticsTracker.getInstance(getApp())
                        .trackScreenHidden(AnalyticsTracker.ScreenName.PARENTS_STAT_SCREEN);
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

    /**
     * Appends new database events to the list while the fragment is shown.
     */
    private final class StatListener implements EventListener {

        private final StatsAdapter adapter;

        private final ListView listView;

        private StatListener(StatsAdapter adapter, ListView listView) {
            this.adapter = adapter;
            this.listView = listView;
        }

        @Override
        public void onEventAdded(final EventRecord event) {
            BabyEvent babyEvent = BabyEvent.fromIndex(event.getEventCode());
            // Events are dropped when a filter is set and does not accept their type.
            if ((currentFilter == null) || currentFilter.accepts(babyEvent)) {
                // The adapter change and the scroll run through the ListView's message queue, 100
                // ms after the event arrives.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addEvent(event);
                        // Selecting the last row keeps the newest added entry in view.
                        listView.setSelection(adapter.getCount() - 1);
                    }
                }, 100L);
            }
        }
    }
}

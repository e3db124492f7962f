package ru.meldaria.android.app.image;

import static ru.meldaria.android.util.FormatUtils.logTag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.fragment.EventTypeIndex;
import ru.meldaria.android.app.fragment.DataFilterFragment;
import ru.meldaria.android.app.history.EventCategory;
import ru.meldaria.android.app.history.EventPeriod;
import ru.meldaria.android.app.history.FilterCondition;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.HistoryDatabase.EventsCallback;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.history.EventMerger.MergeMode;
import ru.meldaria.model.BabyEvent;

/**
 * Four fixed rows, in this order: 0 supervision span, 1 sleep, 2 motion, 3 cry. loadStats and
 * addEvent address rows by these indices, so the order of addItem calls must not change.
 */
public class StatsAdapter extends ArrayAdapter<EventCategory> {

	private static final String TAG = logTag(StatsAdapter.class);

	private long sleepStart, sleepEnd, maxTime, minTime;
	
	private final HistoryDatabase stats;
	private String[] events;
	
	public StatsAdapter(Context context, HistoryDatabase history) {
		// Capacity 4 matches the four rows added below.
		super(context, R.layout.stat_view_layout, R.id.stat_view_layout_$description$_text_view, new ArrayList<EventCategory>(4));
		this.stats = history;
		// Notifications stay off while rows are added, so the list is not refreshed once per row.
		this.setNotifyOnChange(false);
		this.addItem(R.drawable.baby_motion_00, context.getResources().getString(R.string.supervision));
		this.addItem(R.drawable.baby_motion_03, context.getResources().getString(R.string.sleep));
		// Loads the event-name array on first use and keeps it in events. The next line reads
		// events without a null check, so this call must stay first.
		this.addItem(R.drawable.baby_motion_21, (events != null ? events : (events = getContext().getResources().getStringArray(R.array.baby_block_events_enum)))[EventTypeIndex.indexOf(BabyEvent.MOTION)], BabyEvent.MOTION);
		this.addItem(R.drawable.baby_not_sleep_00, events[EventTypeIndex.indexOf(BabyEvent.CRY)], BabyEvent.CRY);
		this.resetTimes();
		this.setNotifyOnChange(true);
	}

	/**
	 * Sentinels make the first addEvent set both bounds, since any real start is below MAX_VALUE
	 * and any stop is above MIN_VALUE.
	 */
	private void resetTimes() {
		this.maxTime = Long.MIN_VALUE;
		this.minTime = Long.MAX_VALUE;
	}
	
	/**
	 * Each row carries the event types it counts. The supervision and sleep rows pass none.
	 */
	private void addItem(int icon, String description, BabyEvent... eventClasses) {
		Context context = getContext();
		Drawable drawable = ((MeldariaApplication)context.getApplicationContext()).getDrawableCache()
				.getBitmapDrawable(context, icon);
		this.add(new EventCategory(drawable, description, eventClasses));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is kept in the row's tag so recycled rows skip the findViewById lookups.
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getView(position, convertView, parent);
			holder = new ViewHolder();
			holder.descriptionView = (TextView) convertView.findViewById(R.id.stat_view_layout_$description$_text_view);
			holder.durationView = (TextView) convertView.findViewById(R.id.stat_view_layout_$duration$_text_view);
			holder.pictogramView = (ImageView) convertView.findViewById(R.id.stat_view_layout_$pictogram$_image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView descriptionView = holder.descriptionView;
		TextView durationView = holder.durationView;
		ImageView pictogramView = holder.pictogramView;
		EventCategory item = getItem(position);
		descriptionView.setText(Html.fromHtml(item.getTitle()));
		// The timestamp holds a duration in milliseconds. For example, 3725000 ms splits into 1 h,
		// 2 min and 5 s and shows as 01:02:05. Hours do not wrap at 24, so 90000000 ms shows
		// 25:00:00.
		long timestamp = item.getTimestamp();
		int hours = (int)(timestamp/TimeUnit.HOURS.toMillis(1));
		timestamp = timestamp%TimeUnit.HOURS.toMillis(1);
		int minutes = (int)(timestamp/TimeUnit.MINUTES.toMillis(1));
		timestamp = timestamp%TimeUnit.MINUTES.toMillis(1);
		int seconds = (int)(timestamp/TimeUnit.SECONDS.toMillis(1));
		durationView.setText("" + String.format("%02d:%02d:%02d", hours, minutes, seconds));
		pictogramView.setImageDrawable(item.getIcon());
		return convertView;
	}
	
	public final void loadStats(final ListView listView, final FilterCondition condition) {
		// Copies the filter's set, so removing NOISE and BABY_EAT does not change the caller's
		// condition.
		final Collection<BabyEvent> eventClasses = new HashSet<BabyEvent>(condition.getEventClasses());
		eventClasses.removeAll(Arrays.asList(BabyEvent.NOISE, BabyEvent.BABY_EAT));
		// Posted first, so the UI thread zeroes all rows and the min/max bounds before any batch
		// below is applied.
		listView.post(new Runnable() {
			@Override
			public final void run() {
				setNotifyOnChange(true);
				getItem(0).setTimestamp(0);
				getItem(1).setTimestamp(0);
				getItem(2).setTimestamp(0);
				getItem(3).setTimestamp(0);
				resetTimes();
				notifyDataSetChanged();					
			}
		});
		// Only the first non-empty batch forces a refresh. Later batches update rows silently
		// until the final refresh.
		final AtomicBoolean notifyPending = new AtomicBoolean(true);
		long horizonStart = condition.getHorizonStart();
		long horizonEnd = condition.getHorizonEnd();
		// For the sleep periods, the horizon is narrowed by MARGIN_MILLIS at each end.
		if ((condition.getFlags() == EventPeriod.SLEEP.ordinal()
				|| condition.getFlags() == EventPeriod.PREV_SLEEP.ordinal())) {
			horizonStart += DataFilterFragment.MARGIN_MILLIS;
			horizonEnd -= DataFilterFragment.MARGIN_MILLIS;
		}
		this.stats.streamEventsBetween(horizonStart, horizonEnd, 
				eventClasses, new EventsCallback() {
			
			@Override
			public final void onEvents(final Collection<EventRecord> records) {
				if (records != null && !records.isEmpty()) {
					// Rows are updated only on the UI thread. addEvent touches fields that have no
					// synchronization.
					listView.post(new Runnable() {
						@Override
						public final void run() {
							setNotifyOnChange(false);
							for (EventRecord event: records) {
								addEvent(event);
							}
							setNotifyOnChange(true);
							if(notifyPending.getAndSet(false)) {
								notifyDataSetChanged();
							}
						}
					});
					// Pauses the streaming thread about 40 ms after each batch, giving the UI
					// thread time to apply it.
					Thread.yield();
					try {
						Thread.sleep(40);
					} catch (final InterruptedException e) {
						Clog.i(TAG, e);
					}
				}
			}
			
		}, 15, MergeMode.MERGE_BY_START);
		
		//final refresh and scroll to the last row
		listView.post(new Runnable() {
			@Override
			public final void run() {
				setNotifyOnChange(true);
				notifyDataSetChanged();
				if(getCount()>0) {
					listView.setSelection(getCount() -1);
				}
			}
		});
	}
	
	/**
	 * Must run on the UI thread. Records with no last time count as zero length.
	 */
	public final void addEvent(EventRecord event) {
		long start = event.getTime().getTime();
		Date lastTime = event.getLastTime();
		long stop = (lastTime != null)? lastTime.getTime() : start;
		if (start < minTime) minTime = start;
		if (stop > maxTime) maxTime = stop;
		// Row 0 shows the span from the earliest start to the latest stop seen, not a sum of
		// durations.
		getItem(0).setTimestamp(maxTime - minTime);
		long duration = stop - start;
		BabyEvent key = BabyEvent.fromIndex(event.getEventCode());
		switch (key) {
		case END_BABY_SLEEP:
			sleepEnd = start;
			duration = sleepEnd - sleepStart;
			long time = getItem(1).getTimestamp();
			getItem(1).setTimestamp(time+duration);
			sleepStart = 0;
			break;
		// Only the first start is kept until an END_BABY_SLEEP resets sleepStart to 0.
		case START_BABY_SLEEP:
			if (sleepStart == 0) {
				sleepStart = start;
			}
			break;
		case MOTION:
			time = getItem(2).getTimestamp();
			getItem(2).setTimestamp(time+duration);
			break;
		case CRY:
			time = getItem(3).getTimestamp();
			getItem(3).setTimestamp(time+duration);
			break;
		default: break;
		}
	}
	
	/**
	 * Caches the three child views of a row.
	 */
	static final class ViewHolder {
		TextView descriptionView;
		TextView durationView;
		ImageView pictogramView;
	}

}

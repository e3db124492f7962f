/*
 * Drives a progress-bar gauge of recent baby motion. A ring buffer holds the times of at most 40
 * motion events from the last minute, and the bar shows 40 minus how many are still in it, so the
 * bar is full when nothing has moved. onCreateView registers the fragment as a history listener
 * and seeds the buffer from the history database on a background executor. It also starts a
 * one-second timer that evicts expired times and pushes the value to the bar and a widget updater
 * on the UI thread. onEventAdded appends new motion events, and onDestroyView unregisters the
 * fragment and stops the timer. The buffer is reached from the timer's posted task, the executor
 * and listener callbacks, so its methods take its lock.
 */
package ru.meldaria.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.bm.R;
import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.DeviceUtils;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

public class BabyActivityGaugeFragment extends BaseFragment implements EventListener {

	private static final String TAG = FormatUtils.logTag(BabyActivityGaugeFragment.class);
	/**
	 * One-minute window: an event counts until it is a full minute old.
	 */
	EventRateWindow window = new EventRateWindow(TimeUnit.MINUTES.toMillis(1));
	private Timer timer;


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		final View view;
		// Screens larger than six inches get the tablet layout.
		if (DeviceUtils.getScreenInches(getApp()) > 6f) {
			view = inflater.inflate(R.layout.baby_activity_gauge_fragment_tablet, container, false);
		} else {
			view = inflater.inflate(R.layout.baby_activity_gauge_fragment, container, false);
		}

		if (view != null) {
			final HistoryDatabase history = getApp().getHistoryDatabase();
			history.addListener(this);

			final ProgressBar bar =
					findView(view, R.id.baby_activity_gauge_fragment_$baby_activity_gauge$_progress_bar);
			// The bar's range equals the buffer capacity (40), and it starts full, meaning no
			// motion has been recorded yet.
			bar.setMax(window.capacity());
			bar.setProgress(window.capacity());

			// A view can be created again for the same fragment, and cancelling first keeps only
			// one timer ticking.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer("baby-activity-gauge-fragment-timer");
			// Fires at once and then every second on the timer thread; the view work is posted to
			// the UI thread, where Android views must be touched.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					view.post(new Runnable() {
						@Override
						public void run() {

							window.evictExpired();
							// Example: 10 motions in the last minute give 40 - 10 = 30.
							int value = window.capacity() - window.size();
							bar.setProgress(value);
							bar.invalidate();
							getApp().getWidget2Updater().setProgress(value);
						}
					});
				}
			}, 0, TimeUnit.SECONDS.toMillis(1));

			getApp().execute(new Runnable() {
				@Override
				public void run() {

					// Seeds the buffer with up to 40 motion events from the past minute, read off
					// the UI thread.
					long minEventTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
					for (EventRecord record : history.getEvents(window.capacity(),
							minEventTime, Collections.singleton(BabyEvent.MOTION))) {

						window.recordTime(record.getTime().getTime());
					}
				}
			});
		}

		return view;
	}

	@Override
	public void onDestroyView() {

		// Unregistering and cancelling before the view goes stops the timer from posting to a
		// destroyed view.
		getApp().getHistoryDatabase().removeListener(this);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onEventAdded(EventRecord record) {

		// Only motion events feed the gauge; all other types are ignored.
		BabyEvent eventType = BabyEvent.fromIndex(record.getEventCode());
		if (eventType == BabyEvent.MOTION) {
			window.recordTime(record.getTimestamp());
		}
	}

	/**
	 * Ring buffer of recent event times, stored as offsets from {@code baseTime}.
	 */
	public final class EventRateWindow {

		private final int capacity;
		/**
		 * Reference point set one window length before construction; entries hold their time minus
		 * this, masked to the low 28 bits.
		 */
		private final long baseTime;
		/**
		 * The window length in the same 28-bit form, subtracted in evictExpired to turn elapsed
		 * time into a cutoff.
		 */
		private final int offset;
		private final int[] timestamps;
		private final ReentrantLock lock;
		/**
		 * Index of the oldest entry; equal to tail when the buffer is empty.
		 */
		private int head;
		/**
		 * Next free slot; one of the 41 slots always stays unused, so a full buffer of 40 is not
		 * mistaken for an empty one.
		 */
		private int tail;

		public EventRateWindow(long duration) {

			if (duration <= 0) {
				throw new IllegalArgumentException();
			}
			capacity = 40;
			baseTime = System.currentTimeMillis() - duration;
			offset = (int) (duration & 0x0fffffff);
			timestamps = new int[capacity + 1];
			lock = new ReentrantLock(false);
		}

		public final int evictExpired() {

			lock.lock();
			try {
				long currentTime = System.currentTimeMillis();
				// The cutoff works out to now minus construction time. An event 5 s after
				// construction is stored as 65000, and the cutoff reaches 65000 at 65 s, exactly
				// one minute later, so the entry is then dropped.
				int value = (int) ((currentTime - baseTime) & 0x0fffffff) - offset;

				final Iterator iterator = new WindowIterator();
				int count = 0;
				// Counts expired entries from the oldest and stops at the first newer one, so it
				// relies on times being appended in order.
				while (iterator.hasNext() && (Integer) iterator.next() <= value) {
					count++;
				}
				if (count > 0) {
					advanceHead(count);
				}
				return sizeLocked();

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Drops i oldest entries by moving head. It wraps past the array end only in the wrapped
		 * layout, and in the plain layout it refuses to pass tail: with head 3 and tail 7, i of 4
		 * empties the buffer and 5 throws.
		 */
		private void advanceHead(int i) {

			if (i <= 0) {
				throw new IllegalArgumentException();
			}
			boolean wrapped = tail < head;
			int n = head + i;
			if (wrapped && n >= timestamps.length) {
				n -= timestamps.length;
			}
			if (!wrapped && n > tail) {
				throw new IllegalArgumentException();
			}
			if (n < 0 || n >= timestamps.length) {
				throw new IllegalStateException();
			}
			head = n;
		}

		private int sizeLocked() {
			boolean wrapped = tail < head;
			// Wrapped example with 41 slots: head 38 and tail 2 give 41 - 38 + 2 = 5 entries.
			return !wrapped ? tail - head : (timestamps.length - head) + tail;
		}

		public final int size() {
			lock.lock();
			try {
				return sizeLocked();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Walks from head to tail in order. It snapshots both ends and throws if either moves; it
		 * is used only inside evictExpired, under the lock.
		 */
		private final class WindowIterator implements Iterator {

			private final int headAtStart;
			private final int tailAtStart;
			private int cursor;
			private final boolean wrapped;

			private WindowIterator() {

				headAtStart = head;
				tailAtStart = tail;
				cursor = head;
				wrapped = head > tail;
			}

			@Override
			public final Object next() {

				if (isModified()) {
					throw new ConcurrentModificationException();
				}
				int n = cursor;
				if (!wrapped) {
					cursor++;
				} else if (cursor < timestamps.length - 1) {
					cursor++;
				} else {
					// In the wrapped layout the cursor goes from the last slot back to 0.
					cursor = 0;
				}
				if (cursor < 0 || cursor >= timestamps.length) {
					throw new IllegalStateException();
				}
				return timestamps[n];
			}

			private boolean isModified() {
				return headAtStart != head || tailAtStart != tail;
			}

			@Override
			public final boolean hasNext() {

				boolean result;
				if (isModified()) {
					throw new ConcurrentModificationException();
				}
				if (!wrapped) {
					result = cursor < tailAtStart;
				} else {
					// Wrapped: first the slots from head to the array end, then those below tail.
					result = cursor >= headAtStart && cursor < timestamps.length || cursor < tailAtStart;
				}
				return result;
			}

			@Override
			public final void remove() {
				throw new UnsupportedOperationException();
			}
		}

		public final int capacity() {
			return capacity;
		}

		public final int recordTime(long time) {

			lock.lock();
			try {
				int t = (int) ((time - baseTime) & 0x0fffffff);
				// When full, the oldest entry is dropped to make room, so the newest 40 times are
				// kept.
				if (sizeLocked() >= capacity) {
					advanceHead(1);
				}
				append(t);
				return sizeLocked();

			} finally {
				lock.unlock();
			}
		}

		public final boolean recordDate(Date date) {

			lock.lock();
			try {
				// Unlike recordTime, this refuses and returns false when full instead of dropping
				// the oldest entry.
				if (sizeLocked() >= capacity) {
					return false;
				}
				int t = (int) ((date.getTime() - baseTime) & 0x0fffffff);
				append(t);
				return true;

			} finally {
				lock.unlock();
			}
		}

		private void append(int t) {

			boolean wrapped = tail < head;
			// Moves tail forward, wrapping to slot 0 past the end; meeting head would mean every
			// slot is used, which the callers' capacity checks prevent.
			int n = tail + 1;
			if (!wrapped && n >= timestamps.length) {
				n = 0;
			}
			if (n == head) {
				throw new IllegalStateException();
			}
			timestamps[tail] = t;
			tail = n;
		}
	}
}

/*
 * Stores event records in an SQLite table and reads them back in several query shapes. addEvent
 * stamps each record with the insertion time and stores the offset to the record's own time in
 * delta. It then notifies registered EventListeners on a one-thread executor. The readers build
 * SQL filtered by BabyEvent ordinals and time, turn rows into EventRecords through EventReader,
 * and sort results with dateComparator. getInstance hands out one shared helper; addEvent and
 * deleteEventsBefore are synchronized on it, while the read methods are not.
 */
package ru.meldaria.android.app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.TwoSlotQueue;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TAG = FormatUtils.logTag(HistoryDatabase.class);
    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static HistoryDatabase instance;

    /**
     * Returns the shared helper, creating it under the class lock on first use; the second null
     * check keeps two threads that both passed the first check from building two helpers.
     */
    public static HistoryDatabase getInstance(MeldariaApplication application) {
        if (instance != null) return instance;

        synchronized(HistoryDatabase.class) {
            if (instance != null) return instance;

            instance = new HistoryDatabase(application);
            return instance;
        }
    }

    /**
     * Receives streamEventsBetween results, possibly over several calls, one per batch.
     */
    public static interface EventsCallback {
        void onEvents(Collection<EventRecord> events);
    }

    // Сортировка по возрастанию id
    public static final Comparator<EventRecord> idComparator = (EventRecord lhs, EventRecord rhs) -> {
		// Orders by ascending getIndex; identical references compare equal and a null record sorts
		// after any non-null one.
		if (lhs == rhs) return 0;
		if (rhs == null) return -1;
		if (lhs == null) return 1;
		return lhs.getIndex() < rhs.getIndex() ? -1 : lhs.getIndex() == rhs.getIndex() ? 0 : 1;
    };

    // Сортировка в прямом порядке
	public static final Comparator<EventRecord> dateComparator = (EventRecord lhs, EventRecord rhs) -> {
		// Chronological order by dateOf, with nulls placed last as in idComparator.
		if (lhs == rhs) return 0;
		if (rhs == null) return -1;
		if (lhs == null) return 1;
		return dateOf(lhs).compareTo(dateOf(rhs));
	};

	/**
	 * Uses the record's last time when set and falls back to its time otherwise.
	 */
	private static Date dateOf(EventRecord lhs) {
		Date date = lhs.getLastTime();
		if (date == null) date = lhs.getTime();
		return date;
	}

	private HistoryDatabase(Context context) {
        // Version 10; raising it makes SQLite call onUpgrade when it opens an existing file.
        super(context, "HistoryDB", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    private static void createSchema(SQLiteDatabase db) {
        // _id is what EventReader puts into the record index; time holds the insertion time in
        // milliseconds, not the event's own time.
        db.execSQL("CREATE TABLE events ("
                + "   _id INTEGER PRIMARY KEY AUTOINCREMENT," // 0
                + "   time INTEGER,"                         // 1
                + "   delta INTEGER,"                        // 2
                + "   event_class INTEGER,"                  // 3
                + "   ext1 REAL,"                             // 4
                + "   rare INTEGER"                          // 5
                + " )");
        
        // These indexes serve the time range and ordering clauses and the event_class IN filters
        // used by the queries below.
        db.execSQL("CREATE INDEX IDX_time ON events(time ASC)");
        db.execSQL("CREATE INDEX IDX_event_class ON events(event_class ASC)");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An existing table only gains the delta column, set to 0 for old rows; a missing table is
		// created with the full current schema.
		if (tableExists(db, "events")) {
			db.execSQL(" ALTER TABLE events "
					+" ADD COLUMN delta INTEGER");
			db.execSQL(" UPDATE events SET delta = 0");
		}
		else {
			createSchema(db);
		}
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
    	
        // True only when sqlite_master lists a table with exactly this name; the readers use it to
        // return early instead of querying a missing table.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"
        		+tableName+"'", null);
        if (cursor == null) return false;
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Copy-on-write, so the notification task can iterate while listeners are added or removed on
     * other threads.
     */
    private List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * One worker thread fed from a TwoSlotQueue, so listener calls run off the thread that called
     * addEvent.
     */
    private final Executor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new TwoSlotQueue());

    /**
     * Works on a copy, so later changes by the caller affect neither the stored row nor what
     * listeners receive. Example: record time 10 000 ms, call at 10 500 gives row time 10 500 and
     * delta -500; the copy gets time 10 500 and extra -500.
     */
    public synchronized final void addEvent(final EventRecord event) {
        Clog.d(TAG, "addEvent", String.valueOf(event));
        if (event == null) {
            Clog.w(TAG, "can-not-add-event[event is null]");
            return;
        }

        final EventRecord copy = event.copy();

        SQLiteDatabase db = getWritableDatabase();
        long currentTime = System.currentTimeMillis();
        // The millisecond gap is cast to int and stored negated, so time plus delta gives back the
        // record's own time (10 500 + -500 = 10 000).
        int delta = (int)(currentTime - copy.getTime().getTime());
        ContentValues cv = new ContentValues();
        cv.put("time", currentTime);
        cv.put("delta", -delta);
        cv.put("event_class", copy.getEventCode());
        cv.put("ext1", copy.getDelta());
        // isPending is stored as 1 or 0 in rare; EventReader never reads this column back.
        cv.put("rare", copy.isPending() ? 1 : 0);
        db.insert("events", null, cv);
        copy.setTime(new Date(currentTime));
        copy.setExtra(-delta);
        copy.touch();
        // Listeners get the stamped copy, not the caller's object.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onEventAdded(copy);
                }
            }
        });
    }

    /**
     * Removing first keeps each listener registered at most once and moves it to the end of the
     * call order.
     */
    public final void addListener(EventListener el) {
        this.listeners.remove(el);
        this.listeners.add(el);
    }

    public final void removeListener(EventListener el) {
        this.listeners.remove(el);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Maps cursor rows to EventRecords, looking up each column position once per cursor.
     */
    public static final class EventReader {

        private final Cursor cursor;
        private final int idColumn;
        private final int timeColumn;
        private final int deltaColumn;
        private final int eventClassColumn;
        private final int ext1Column;

        public EventReader(Cursor cursor) {
            this.cursor = cursor;
            this.idColumn = cursor.getColumnIndex("_id");
            this.timeColumn = cursor.getColumnIndex("time");
            this.deltaColumn = cursor.getColumnIndex("delta");
            this.eventClassColumn = cursor.getColumnIndex("event_class");
            this.ext1Column = cursor.getColumnIndex("ext1");
        }

        /**
         * Reads the current row; a column missing from the cursor (index -1) leaves that field at
         * its default. The delta column goes to extra and ext1 goes to delta.
         */
        public final EventRecord readEvent() {
            EventRecord event = new EventRecord();
            if (idColumn >= 0) event.setIndex((int) cursor.getLong(idColumn));
            if (timeColumn >= 0) event.setTime(new Date(cursor.getLong(timeColumn)));
            if (deltaColumn >= 0) event.setExtra(cursor.getInt(deltaColumn));
            if (eventClassColumn >= 0) event.setEventCode(cursor.getInt(eventClassColumn));
            if (ext1Column >= 0) event.setDelta(cursor.getFloat(ext1Column));
            return event;
        }
    }

    /**
     * Returns null both when no row matches and when the query throws anything.
     */
    public final EventRecord getEvent(long dateFrom) {
        EventRecord event;

        try {
            event = queryLatestEvent(dateFrom);
        } catch (Throwable e) {
            Clog.w(TAG, e);
            event = null;
        }

        return event;
    }

    private EventRecord queryLatestEvent(long dateFrom) {
        // Only MOTION, NOISE and CRY rows stored strictly after dateFrom count, and the one with
        // the newest insertion time wins.
        String query = "SELECT * FROM events WHERE event_class IN ("+BabyEvent.MOTION.ordinal()
                +", "+BabyEvent.NOISE.ordinal()+", "+BabyEvent.CRY.ordinal()+")"
                +" AND time > "+dateFrom
                +" ORDER BY time DESC LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        EventReader reader = new EventReader(cursor);
        EventRecord event = null;
        try {
            if (cursor.moveToFirst()) {
                event = reader.readEvent();
                event.touch();
            }
        } finally {
            cursor.close();
        }
        return event;
    }

	/**
	 * Returns null if the table is missing and an immutable empty list if nothing matches;
	 * babyEvents must be non-null, and an empty collection means no class filter.
	 */
	public final List<EventRecord> getEvents(int limit, long dateFrom, Collection<BabyEvent> babyEvents) {
		SQLiteDatabase db = getReadableDatabase();

		if (!tableExists(db, "events")) return null;

		String query = "SELECT * FROM events";

		if (!babyEvents.isEmpty()) {
			StringBuilder sb = new StringBuilder(" WHERE ");
			sb.append("event_class");
			sb.append(" IN (");
			int count = babyEvents.size();
			for (BabyEvent be : babyEvents) {
				sb.append(be.ordinal());
				// count reaches 0 on the last element, so no trailing comma is written; two
				// classes give "IN (a,b)".
				if (--count > 0) sb.append(',');
			}
			sb.append(")");
			query += sb.toString();
		}

		// The time condition opens the clause with WHERE when no class filter was added, and joins
		// it with AND otherwise.
		query += (babyEvents.isEmpty() ? " WHERE" : " AND") + " time > "+dateFrom;
		// The LIMIT keeps the newest rows by insertion time; they are re-sorted ascending below.
		query += " ORDER BY time DESC LIMIT " + limit;

		Cursor cursor = db.rawQuery(query, null);

		List<EventRecord> events = new ArrayList<EventRecord>(limit);
		try {
			EventReader reader = new EventReader(cursor);
			if (cursor.moveToFirst()) {
				do {
					final EventRecord event = reader.readEvent();
					events.add(event);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		if (events.isEmpty()) {
			events = Collections.emptyList();
		}
		else {
			// Ascending by dateOf, oldest first.
			Collections.sort(events, dateComparator);
		}

		return events;
	}

	public final long getDatabaseSize() {
		// Size in bytes of the database file; getting a readable database opens or creates it
		// first.
		File file = new File(getReadableDatabase().getPath());
        return file.length();
	}

	/**
	 * Removes rows stored strictly before dateFrom, holding the same lock as addEvent.
	 */
	public final synchronized void deleteEventsBefore(long dateFrom) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM events WHERE time < "+dateFrom);
    }

    /**
     * Sends rows stored within [dateFrom, dateTill] in ascending time order, each passed through
     * an EventMerger set to mode, in batches of up to maxCount. If the table is missing, it
     * returns without calling recipient.
     */
    public final void streamEventsBetween(long dateFrom, long dateTill,
			Collection<BabyEvent> what, EventsCallback recipient, int maxCount, int mode) {
		SQLiteDatabase db = getReadableDatabase();

		if (!tableExists(db, "events")) {
            return;
        }

		// A null or empty class set gives one empty callback and runs no query.
		if (what == null || what.isEmpty()) {
            recipient.onEvents(Collections.<EventRecord>emptyList());
            return;
        }

		StringBuilder sb = new StringBuilder(" WHERE ");
		sb.append("time").append(" BETWEEN ")
				.append(dateFrom).append(" AND ").append(dateTill);

		if (what != null && !what.isEmpty()) {
			sb.append(" AND ");
			sb.append("event_class");
			sb.append(" IN (");
			int count = what.size();
			for (BabyEvent be : what) {
				sb.append(be.ordinal());
				if (--count > 0) sb.append(',');
			}
			sb.append(")");
		}

		String query = "SELECT * FROM events ASC"+sb.toString();
		query += " ORDER BY time";

        ArrayList<EventRecord> events = new ArrayList<>(maxCount);
        Cursor cursor = db.rawQuery(query, null);
        // The merger is built for the MOTION, NOISE and CRY classes.
        EventMerger merger = new EventMerger(BabyEvent.MOTION, BabyEvent.NOISE, BabyEvent.CRY);
        merger.setMergeMode(mode);
        try {
            EventReader reader = new EventReader(cursor);
            if (cursor.moveToFirst()) {

				// События отдаются получателю порциями по maxCount штук
				int i = 0;
				// The merger's lock is held across the whole merge loop and released even if
				// reading throws.
				merger.getLock().lock();
				try {
					do {
						final EventRecord src = reader.readEvent();
						// merge may return null, in which case this row adds nothing to the
						// current batch.
						final EventRecord event = merger.merge(src);

						if (event != null) {
							events.add(event);

							// Example: maxCount 3 and 7 merged records give batches of 3 and 3,
							// and the remaining 1 is flushed after the loop. Each batch is a
							// clone, so clearing events does not change what recipient got.
							if (++i >= maxCount) {
								recipient.onEvents((ArrayList<EventRecord>) events.clone());
								events.clear();
								i = 0;
							}
						}
					} while (cursor.moveToNext());
				}
				finally {
					merger.getLock().unlock();
				}

                if (i > 0) {
                    recipient.onEvents((ArrayList<EventRecord>) events.clone());
                    events.clear();
                }

                // Whatever iterating the merger still yields after the last row goes out as one
                // more batch.
                for (EventRecord er : merger) {
                    events.add(er);
                }
                if (!events.isEmpty()) {
                    recipient.onEvents((ArrayList<EventRecord>) events.clone());
                }
            }
        } finally {
            cursor.close();
        }

        // Also reached when every record left in full batches and the merger yielded nothing, so
        // recipient then gets a trailing empty call.
        if (events.isEmpty()) {
            recipient.onEvents(Collections.<EventRecord>emptyList());
        }
    }

    /**
     * Per class, returns up to count1 c1 events and count2 c2 events taken from the 10 newest rows
     * of either class, each list sorted ascending by dateOf; a class with no such rows has no
     * entry.
     */
    public final Map<BabyEvent,List<EventRecord>> getRecentByClass(BabyEvent c1, int count1, BabyEvent c2, int count2) {
        SQLiteDatabase db = getReadableDatabase();

        if (!tableExists(db, "events")) {
            return Collections.emptyMap();
        }

        StringBuilder sb = new StringBuilder(" WHERE ");
        sb.append("event_class");
        sb.append(" IN (");
        sb.append(c1.ordinal()).append(',').append(c2.ordinal()).append(')');

        String query = "SELECT * FROM events"+sb.toString();
        query += " ORDER BY time DESC LIMIT 10";

        Map<BabyEvent,List<EventRecord>> result = new HashMap<>(2);
        Cursor cursor = db.rawQuery(query, null);
        try {
            EventReader reader = new EventReader(cursor);
            if (cursor.moveToFirst()) {

                boolean n1 = false, n2 = false;
                do {
                    final EventRecord event = reader.readEvent();
                    BabyEvent be = BabyEvent.fromIndex(event.getEventCode());

                    // A flag turns true only when another event of that class arrives after its
                    // list is full; with count1 = 2, the third c1 row sets n1. The loop stops once
                    // both flags are set.
                    if (be == c1) n1 = addUpToLimit(result, be, event, count1);
                    if (be == c2) n2 = addUpToLimit(result, be, event, count2);

                    if (n1 && n2) break;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        if (result.isEmpty()) {
            return Collections.emptyMap();
        }
        else {
            for (Map.Entry<BabyEvent,List<EventRecord>> entry : result.entrySet()) {
                List<EventRecord> e = entry.getValue();
                if (e.size() > 1) Collections.sort(e, HistoryDatabase.dateComparator);
            }
        }

        return result;
    }

    /**
     * Adds event to the list for be, creating that list on first use; if the list already holds
     * count events, it adds nothing and returns true.
     */
    private static boolean addUpToLimit(Map<BabyEvent, List<EventRecord>> output, BabyEvent be, EventRecord event, int count) {
        List<EventRecord> es = output.get(be);
        if (es == null) {
            es = new ArrayList<>();
            output.put(be, es);
        }
        if (es.size() >= count) {
            return true;
        }
        else {
            es.add(event);
        }
        return false;
    }
}

/*
 * Collapses bursts of repeated events for up to three tracked BabyEvent types and keeps the latest
 * distinct record of each type. merge folds a record into the held record of its type when their
 * times are within ten seconds. Otherwise it replaces the held record and returns the one it
 * displaced. Records of untracked types are returned at once. The iterator returns a snapshot of
 * the held records. The lock guards the iterator and the merge mode, but merge itself takes no
 * lock; getLock exposes the lock so callers can hold it across calls.
 */
package ru.meldaria.android.app.history;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.model.BabyEvent;

public final class EventMerger implements Iterable<EventRecord> {

    /**
     * One bit is set at each tracked type's ordinal; a record's event code is checked against
     * these bits.
     */
    private BitSet knownTypes;

    /**
     * Maps each tracked type to its held record. The keys exist from construction with null values
     * until the first record of that type arrives.
     */
    private Map<BabyEvent, EventRecord> lastByType;

    private ReentrantLock lock;

    /**
     * Holds one of the MergeMode constants; it defaults to MERGE_BY_START.
     */
    private int mergeMode;

    public EventMerger(BabyEvent... eventClasses) {
        super();
        this.knownTypes = new BitSet();
        this.lastByType = new HashMap<BabyEvent, EventRecord>(3);
        // only the first three event classes are tracked
        for (int i = 0; i < Math.min(3, eventClasses.length); i++) {
            BabyEvent eventClass = eventClasses[i];
            this.lastByType.put(eventClass, null);
            this.knownTypes.set(eventClass.ordinal());
        }
        this.lock = new ReentrantLock(false);
        mergeMode = MergeMode.MERGE_BY_START;
    }

    public final EventRecord merge(EventRecord record) {

        EventRecord nonRepeat = null;

        // The event code is read as a BabyEvent ordinal, the same index the constructor set in
        // knownTypes.
        if (knownTypes.get(record.getEventCode())) {

            BabyEvent eventClass = BabyEvent.fromIndex(record.getEventCode());
            EventRecord existingRecord = lastByType.get(eventClass);
            if (existingRecord == null) {
                lastByType.put(eventClass, record);
            } else {
                boolean repeat = false;
                final long timeDiff = Math.abs(
                        record.getTime().getTime() - existingRecord.getTime().getTime());
                // In MERGE_BY_START mode, when the held record has a last time, the nearer of its
                // start and last time counts. For example, held start 0 s, last 25 s and a new
                // record at 30 s give differences of 30 s and 5 s; the minimum of 5 s is within 10
                // s, so the record is a repeat. In every other case only the start time is
                // compared.
                if (mergeMode == MergeMode.MERGE_BY_START
                        && existingRecord.getLastTime() != null) {
                    final long lastTimeDiff = Math.abs(
                            record.getTime().getTime() - existingRecord.getLastTime().getTime());
                    if (Math.min(timeDiff, lastTimeDiff) <= TimeUnit.SECONDS.toMillis(10)) {
                        repeat = true;
                    }
                } else if (timeDiff <= TimeUnit.SECONDS.toMillis(10)) {
                    repeat = true;
                }

                if (repeat) {
                    // The repeat is absorbed into the held record, and merge returns null.
                    existingRecord.recordRepeat(record);
                } else {
                    lastByType.put(eventClass, record);
                    // A non-repeat becomes the new held record, and the previous one is returned
                    // as finished.
                    nonRepeat = existingRecord;
                }
            }
        } else {
            // records of untracked types pass through unchanged
            nonRepeat = record;
        }
        return nonRepeat;
    }

    @Override
    public final Iterator<EventRecord> iterator() {
        this.lock.lock();
        try {

            // Copies the non-null records while holding the lock, in the map's unspecified HashMap
            // order, so the returned iterator never reads the map.
            List<EventRecord> clonedList = new ArrayList<EventRecord>(this.lastByType.size());
            for (Map.Entry<BabyEvent, EventRecord> entry : lastByType.entrySet()) {
                EventRecord record = entry.getValue();
                if (record != null) {
                    clonedList.add(record);
                }
            }
            return clonedList.iterator();
        } finally {
            this.lock.unlock();
        }
    }

    public final void setMergeMode(int mergeMode) {
        this.lock.lock();
        try {
            this.mergeMode = mergeMode;
        } finally {
            this.lock.unlock();
        }
    }

    public final ReentrantLock getLock() {
        return lock;
    }

    /**
     * Integer constants for setMergeMode. In merge, any value other than MERGE_BY_START behaves
     * like SEPARATE.
     */
    public static final class MergeMode {

        public static final int SEPARATE = 1;
        public static final int MERGE_BY_START = 2;

        protected MergeMode() {
                	/* prohibited */
        }

        private static final int VALUES[] = new int[]{SEPARATE, MERGE_BY_START};
    }
}

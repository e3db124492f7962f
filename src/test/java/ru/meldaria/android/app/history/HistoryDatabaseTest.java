package ru.meldaria.android.app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.StatsAdapter;
import ru.meldaria.model.BabyEvent;

// Events stored in the history come back in the statistics and the chart's series for
// their period only; old ones are cleared.
@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private static void add(HistoryDatabase history, BabyEvent event) {
        EventRecord record = new EventRecord();
        record.setTime(new Date(System.currentTimeMillis()));
        record.setEventCode(event.ordinal());
        record.setDelta(1.5f);
        history.addEvent(record);
    }

    private static List<EventRecord> series(HistoryDatabase history, long from, long till) {
        final List<EventRecord> result = new ArrayList<EventRecord>();
        history.streamEventsBetween(from, till, Arrays.asList(BabyEvent.MOTION, BabyEvent.CRY),
                events -> result.addAll(events), 30, EventMerger.MergeMode.SEPARATE);
        return result;
    }

    @Test
    public void eventsComeBackForTheirPeriodOnly() throws InterruptedException {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        HistoryDatabase history = HistoryDatabase.getInstance(app);
        Looper main = Looper.getMainLooper();
        history.deleteEventsBefore(Long.MAX_VALUE);
        add(history, BabyEvent.MOTION);
        Thread.sleep(20);
        add(history, BabyEvent.CRY);
        Thread.sleep(20);
        add(history, BabyEvent.MOTION);
        long now = System.currentTimeMillis();

        List<EventRecord> chart = series(history, now - HOUR, now + HOUR);
        assertEquals(2, chart.size());
        EventRecord motion = chart.get(chart.get(0).getEventCode() == BabyEvent.MOTION.ordinal() ? 0 : 1);
        EventRecord cry = chart.get(chart.indexOf(motion) ^ 1);
        assertEquals(BabyEvent.MOTION.ordinal(), motion.getEventCode());
        assertEquals(BabyEvent.CRY.ordinal(), cry.getEventCode());
        assertEquals(2, motion.getCount());
        long motionSpan = motion.getLastTime().getTime() - motion.getTime().getTime();
        assertTrue(motionSpan >= 40);
        assertTrue(series(history, now - 48 * HOUR, now - 24 * HOUR).isEmpty());

        StatsAdapter stats = new StatsAdapter(app, history);
        ListView list = new ListView(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
        FilterCondition today = new FilterCondition();
        today.setHorizonStart(now - HOUR);
        today.setHorizonEnd(now + HOUR);
        today.setFlags(EventPeriod.TODAY.ordinal());
        today.setEventClasses(Arrays.asList(BabyEvent.values()));
        stats.loadStats(list, today);
        shadowOf(main).idle();
        assertEquals(motionSpan, stats.getItem(0).getTimestamp());
        assertEquals(motionSpan, stats.getItem(2).getTimestamp());

        FilterCondition yesterday = today.copy();
        yesterday.setHorizonStart(now - 48 * HOUR);
        yesterday.setHorizonEnd(now - 24 * HOUR);
        yesterday.setFlags(EventPeriod.YESTERDAY.ordinal());
        stats.loadStats(list, yesterday);
        shadowOf(main).idle();
        assertEquals(0, stats.getItem(0).getTimestamp());
        assertEquals(0, stats.getItem(2).getTimestamp());

        history.deleteEventsBefore(cry.getTime().getTime());
        List<EventRecord> left = series(history, now - HOUR, now + HOUR);
        assertEquals(2, left.size());
        assertEquals(2, left.get(0).getCount() + left.get(1).getCount());
    }

    @Test
    public void aMergerOfOneTypeMergesItsRepeats() {
        EventMerger merger = new EventMerger(BabyEvent.CRY);
        EventRecord first = new EventRecord();
        first.setTime(new Date(1000));
        first.setEventCode(BabyEvent.CRY.ordinal());
        EventRecord repeat = first.copy();
        repeat.setTime(new Date(5000));
        assertNull(merger.merge(first));
        assertNull(merger.merge(repeat));
        assertEquals(2, first.getCount());
    }

    // an event the baby sends without ext1 comes back without it on the parents
    @Test
    public void anUnsetExt1StaysUnsetOnTheWay() {
        EventRecord record = new EventRecord();
        record.setTime(new Date(1000));
        record.setEventCode(BabyEvent.CRY.ordinal());
        assertNull(EventRecord.parse(EventRecord.serialize(record)).getExt1());
    }

    // a screen that starts listening while an event is being told loses no listener's event
    @Test
    public void aListenerAddedWhileAnEventIsToldKeepsTheOthersTold() throws InterruptedException {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        HistoryDatabase history = HistoryDatabase.getInstance(app);
        final CountDownLatch telling = new CountDownLatch(1);
        final CountDownLatch added = new CountDownLatch(1);
        final CountDownLatch toldLast = new CountDownLatch(1);
        EventListener first = event -> {
            telling.countDown();
            try {
                added.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        EventListener last = event -> toldLast.countDown();
        EventListener screen = event -> { };
        history.addListener(first);
        history.addListener(last);
        try {
            add(history, BabyEvent.CRY);
            assertTrue(telling.await(10, TimeUnit.SECONDS));
            history.addListener(screen);
            added.countDown();
            assertTrue(toldLast.await(10, TimeUnit.SECONDS));
        } finally {
            history.removeListener(first);
            history.removeListener(last);
            history.removeListener(screen);
        }
    }
}

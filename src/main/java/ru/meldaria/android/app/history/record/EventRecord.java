/*
 * Holds one timestamped event: its event code, a float delta, an optional text field, a pending
 * flag and a repeat count with the time of the last repeat. It converts to and from a
 * semicolon-separated line through serialize and parse. toString renders a label plus an HH:mm:ss
 * time using a Calendar cached per thread. Pending state comes from the stored flag until touch()
 * records a time, after which the record's age also counts.
 */
package ru.meldaria.android.app.history.record;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

public class EventRecord implements Cloneable {

	/**
	 * Each thread keeps its own Calendar, because a Calendar is mutable and toString sets its
	 * time; the weak reference lets the collector drop it, and getCalendar then builds a new one.
	 */
	private static final ThreadLocal<WeakReference<Calendar>> CALENDAR_CACHE =
		new ThreadLocal<WeakReference<Calendar>>();
	private static final String TAG = FormatUtils.logTag(EventRecord.class);

	public static final String[] COLUMNS = new String[] {"_id", "time", "delta", "event_class", "ext1", "rare"};

	/**
	 * Shared instance from the no-argument constructor, so its time is null and its count is 1.
	 */
	public static final EventRecord EMPTY = new EventRecord();

	private int index;
	private Date time;
	private int eventCode;
	private float delta;
	private int extra;
	private boolean pending;
	private Date lastTime;
	/**
	 * Starts at 1 so a fresh record counts its own occurrence; each recordRepeat adds one, so
	 * after two repeats it is 3.
	 */
	private int count = 1;
	private String ext1;
	private long timestamp;

	public EventRecord() {
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final int getIndex() {
		return this.index;
	}

	public final Date getTime() {
		return this.time;
	}

	public final void setTime(Date time) {
		this.time = time;
	}

	public final int getEventCode() {
		return this.eventCode;
	}

	public final void setEventCode(int eventCode) {
		this.eventCode = eventCode;
	}

	public final float getDelta() {
		return this.delta;
	}

	public final void setDelta(float delta) {
		this.delta = delta;
	}

	public final void setExtra(int extra) {
		this.extra = extra;
	}

	// Once three seconds have passed since touch(), the record counts as pending.
	public final boolean isPending() {
		// Before touch() the timestamp is 0, so only the stored flag decides.
		return this.timestamp == 0 ? this.pending : (System.currentTimeMillis() - this.timestamp) < TimeUnit.SECONDS.toMillis(3) ? this.pending : true;
	}

	public final void touch() {
		this.timestamp = System.currentTimeMillis();
	}

	public final void markPending() {
		this.pending = true;
	}

	/**
	 * Only the repeat's time is kept, not its other fields, and the same Date object is referenced
	 * rather than a copy.
	 */
	public final void recordRepeat(EventRecord record) {
		++this.count;
		this.lastTime = record.time;
	}

	public final Date getLastTime() {
		return this.lastTime;
	}

	public final int getCount() {
		return this.count;
	}

	public final String getExt1() {
		return ext1;
	}

	public final void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Event codes with no case here leave the label empty, so only the time is printed.
		BabyEvent event = BabyEvent.fromIndex(this.eventCode);
		switch (event) {
		case MOTION:
			sb.append("MOTION at ");
			break;
		case NOISE:
			sb.append("NOISE at ");
			break;
		case CRY:
			sb.append("CRY at ");
			break;
		case START_BABY_SLEEP:
			sb.append("SLEEP at ");
			break;
		case END_BABY_SLEEP:
			sb.append("WAKE UP at ");
			break;
		case BABY_EAT:
			sb.append("BABY EAT at ");
			break;
		case BATTERY_LEVEL:
			sb.append("BAT LEV at ");
			break;
		case BATTERY_POWER_SOURCE_CONNECTED:
			sb.append("POWER CORD at ");
			break;
		case BATTERY_POWER_SOURCE_DISCONNECTED:
			sb.append("ON BATTERY at ");
			break;
		case START_PLAY_TRACK:
			sb.append("PLAY MUSIC at ");
			break;
		case PAUSE_TRACK:
			sb.append("PAUSE MUSIC at ");
			break;
		}

		String timeString = sb.toString();
		Calendar cal = getCalendar();
		// With neither time set, just the label is returned; cal is null only if the weak
		// reference was cleared before getCalendar returned.
		if (cal == null || (this.lastTime == null && this.time == null)) {
			return timeString;
		}
		// The last repeat's time wins over the first time, so a merged run shows when it last
		// happened.
		if (this.lastTime != null) {
			cal.setTime(this.lastTime);
		} else {
			cal.setTime(this.time);
		}
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);
		int ss = cal.get(Calendar.SECOND);
		// Each part is padded to two digits, so 9:05:07 prints as 09:05:07.
		if (hh < 10) {
			sb.append('0');
		}
		sb.append(hh);
		sb.append(':');
		if (mm < 10) {
			sb.append('0');
		}
		sb.append(mm);
		sb.append(':');
		if (ss < 10) {
			sb.append('0');
		}
		sb.append(ss);

		return sb.toString();
	}

	public static Calendar getCalendar() {
		WeakReference<Calendar> wr = CALENDAR_CACHE.get();
		if (wr == null || wr.get() == null) {
			wr = new WeakReference<Calendar>(Calendar.getInstance());
			CALENDAR_CACHE.set(wr);
		}
		return wr.get();
	}

	/**
	 * Fields are time in epoch milliseconds, event code, delta, pending flag and ext1. Fewer than
	 * two fields gives null, and missing later fields keep their defaults, so "1000;2" yields time
	 * 1000, code 2, delta 0 and not pending. Fields past the fifth are ignored, and a non-numeric
	 * first or second field throws NumberFormatException.
	 */
	public static EventRecord parse(String record) {
		EventRecord er = new EventRecord();
		String [] items = record.split(";");
		if (items.length < 2) {
			return null;
		}

		er.time = new Date(Long.valueOf(items[0]));
		er.eventCode = Integer.valueOf(items[1]);
		if (items.length > 2) {
			er.delta = Float.valueOf(items[2]);
		}
		if (items.length > 3) {
			er.pending = Boolean.valueOf(items[3]);
		}
		if (items.length > 4) {
			er.ext1 = items[4];
		}
		return er;
	}

	/**
	 * Writes the field order parse reads, and time must be set. The pending field comes from
	 * isPending(), so a record touched more than three seconds earlier is written as true. ext1 is
	 * left off when null, and parse then leaves it null.
	 */
	public static String serialize(EventRecord er) {
		StringBuilder sb = new StringBuilder();
		sb.append(er.time.getTime());
		sb.append(';').append(er.eventCode);
		sb.append(';').append(er.delta);
		sb.append(';').append(er.isPending());
		if (er.ext1 != null) {
			sb.append(';').append(er.ext1);
		}
		return sb.toString();
	}

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Logs and returns null if cloning fails.
	 */
	public final EventRecord copy() {
		EventRecord record = null;
		try {
			record = (EventRecord) clone();
		} catch (CloneNotSupportedException e) {
			Clog.wtf(TAG, e);
		}
		return record;
	}

}

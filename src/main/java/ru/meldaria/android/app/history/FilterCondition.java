/*
 * Describes a history filter: a time horizon given as start and end values, an int of flags, and
 * an optional collection of event classes, where null accepts every class. copy returns a shallow
 * clone. equals and hashCode cover all four fields, so filters can be compared or used as keys.
 * Callback lets listeners be told about a changed filter.
 */
package ru.meldaria.android.app.history;

import java.util.Collection;
import java.util.Date;

import ru.meldaria.model.BabyEvent;

public final class FilterCondition implements Cloneable {

    /**
     * toString wraps both values in Date, which reads them as epoch milliseconds.
     */
    private long horizonStart, horizonEnd;


    private int flags;

    private Collection<BabyEvent> eventClasses;

    public final void setHorizonStart(long horizonStart) {
        this.horizonStart = horizonStart;
    }

    public final long getHorizonStart() {
        return horizonStart;
    }

    public final void setHorizonEnd(long horizonEnd) {
        this.horizonEnd = horizonEnd;
    }

    public final long getHorizonEnd() {
        return horizonEnd;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setEventClasses(Collection<BabyEvent> eventClasses) {
        this.eventClasses = eventClasses;
    }

    public final Collection<BabyEvent> getEventClasses() {
        return eventClasses;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares this filter's eventClasses
     * collection. The class implements Cloneable, so the catch is not expected to run.
     */
    public final FilterCondition copy() {
        try {
            return (FilterCondition) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public final boolean accepts(BabyEvent eventName) {
        // A null collection places no restriction on event classes, while an empty collection
        // accepts nothing.
        if (eventClasses == null) {
            return true;
        }
		return eventClasses.contains(eventName);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterCondition that = (FilterCondition) o;

        if (flags != that.flags) return false;
        if (horizonEnd != that.horizonEnd) return false;
        if (horizonStart != that.horizonStart) return false;
        // The collections are compared with their own equals, so two nulls match, but null and an
        // empty collection do not.
        return !(eventClasses != null ? !eventClasses.equals(that.eventClasses) : that.eventClasses != null);

	}

    @Override
    public final int hashCode() {
        int result = flags;
        // Each long is folded into an int by XOR-ing its high and low 32 bits, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (horizonStart ^ (horizonStart >>> 32));
        result = 31 * result + (int) (horizonEnd ^ (horizonEnd >>> 32));
        result = 31 * result + (eventClasses != null ? eventClasses.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // The flags are left out of this text.
        return "FilterCondition{" +
                "horizonStart=" + new Date(horizonStart) +
                ", horizonEnd=" + new Date(horizonEnd) +
                ", eventsClasses=" + eventClasses +
                '}';
    }

    public interface Callback {

        void onChanged(FilterCondition filter);
    }

}

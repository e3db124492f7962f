/*
 * Maps baby event types to five numbered groups and back: 0 is motion, 1 noise, 2 cry, 3 sleep
 * start and end together, and 4 eating. getGroup reads the static table, indexOf uses a switch,
 * and groupCount returns a fixed five, so the table, the switch and that count must change
 * together.
 */
package ru.meldaria.android.app.fragment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.meldaria.model.BabyEvent;

public final class EventTypeIndex {

    private static final Map<Integer, Collection<BabyEvent>> groups =
            new HashMap<Integer, Collection<BabyEvent>>();

    static {
        groups.put(0, Collections.singleton(BabyEvent.MOTION));
        groups.put(1, Collections.singleton(BabyEvent.NOISE));
        groups.put(2, Collections.singleton(BabyEvent.CRY));
        groups.put(3, Arrays.asList(
                BabyEvent.START_BABY_SLEEP,
                BabyEvent.END_BABY_SLEEP));
        groups.put(4, Collections.singleton(BabyEvent.BABY_EAT));
    }

    public static Collection<? extends BabyEvent> getGroup(int index) {

        // Returns null for an index outside 0 to 4.
        return groups.get(index);
    }

    public static int groupCount() {

        return 5;
    }

    public static int indexOf(BabyEvent event) {

        switch (event) {
			case MOTION:
                return 0;

            case NOISE:
                return 1;

            case CRY:
                return 2;

            case START_BABY_SLEEP:
            case END_BABY_SLEEP:
                return 3;

            case BABY_EAT:
                return 4;

            default:
                // Any other event type belongs to no group.
                return -1;
        }
    }
}

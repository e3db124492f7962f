/*
 * Callback contract for being told about each newly stored event record.
 */
package ru.meldaria.android.app.history;

import ru.meldaria.android.app.history.record.EventRecord;

public interface EventListener {
	void onEventAdded(EventRecord event);
}

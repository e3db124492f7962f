/*
 * Carries one event record as UTF-8 text. The sending constructor produces that text through
 * EventRecord.serialize, and getRecord decodes the payload back into the same string.
 */
package ru.meldaria.android.app.service.message;

import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.Encodings;

public final class AddLogRecord extends Message2 {
    public AddLogRecord(EventRecord record) {
        super("AddLogRecord", EventRecord.serialize(record).getBytes(Encodings.UTF8));
    }

    protected AddLogRecord(byte[] data, int requestId) {
        super("AddLogRecord", data, requestId);
    }

    public final String getRecord() {
        return new String(data, Encodings.UTF8);
    }
}

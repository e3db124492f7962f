/*
 * Carries a start time as an 8-byte big-endian millisecond long. getStartTime rebuilds it into a
 * Calendar in the default zone and needs at least 8 payload bytes.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class StartBabySleep extends Message2 {
    public StartBabySleep(long time) {
        super("StartBabySleep", ByteBuffer.wrap(new byte[8]).putLong(time).array());
    }

    protected StartBabySleep(byte[] data, int requestId) {
        super("StartBabySleep", data, requestId);
    }

    public final Calendar getStartTime() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(ByteBuffer.wrap(data).getLong());
        return time;
    }
}

/*
 * Carries an end time as an 8-byte big-endian millisecond long, which getEndTime rebuilds into a
 * Calendar in the device's default zone.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class EndBabySleep extends Message2 {
    public EndBabySleep(long time) {
        super("EndBabySleep", ByteBuffer.wrap(new byte[8]).putLong(time).array());
    }
    
    protected EndBabySleep(byte[] data, int requestId) {
        super("EndBabySleep", data, requestId);
    }
    public final Calendar getEndTime() {
        Calendar time = Calendar.getInstance();
        // Needs at least 8 payload bytes; a shorter payload throws BufferUnderflowException.
        time.setTimeInMillis(ByteBuffer.wrap(data).getLong());
        return time;
    }
}

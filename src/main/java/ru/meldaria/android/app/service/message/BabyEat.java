/*
 * Carries one millisecond timestamp as an 8-byte big-endian long, which getTime turns back into a
 * Calendar in the default time zone.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class BabyEat extends Message2 {
    public BabyEat(long time) {
        super("BabyEat", ByteBuffer.wrap(new byte[8]).putLong(time).array());
    }

    protected BabyEat(byte[] data, int requestId) {
        super("BabyEat", data, requestId);
    }

    public final Calendar getTime() {
        Calendar time = Calendar.getInstance();
        // A payload shorter than 8 bytes throws BufferUnderflowException here.
        time.setTimeInMillis(ByteBuffer.wrap(data).getLong());
        return time;
    }
}

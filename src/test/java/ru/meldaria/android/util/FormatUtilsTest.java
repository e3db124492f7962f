package ru.meldaria.android.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

// The server tasks stamp their debug log rows with formatDate on their own threads, and the
// application stamps its pause and resume rows with the same pattern on the main thread.
public class FormatUtilsTest {

    @Test
    public void twoThreadsFormatTheirOwnDatesWithOnePattern() throws Exception {
        final String pattern = "yyyy-MM-dd HH:mm:ss";
        final AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final Date date = new Date((t + 1) * 1000000000000L);
            final String expected = new SimpleDateFormat(pattern).format(date);
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 50000; i++) {
                        try {
                            if (!expected.equals(FormatUtils.formatDate(pattern, date))) {
                                wrong.incrementAndGet();
                            }
                        } catch (RuntimeException e) {
                            wrong.incrementAndGet();
                        }
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}

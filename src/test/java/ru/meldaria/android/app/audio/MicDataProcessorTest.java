package ru.meldaria.android.app.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.model.BabyEvent;
import ru.meldaria.model.BlockScreen;

// The baby microphone's sound raises CRY for a 3 kHz cry and NOISE for loud sound.
@RunWith(RobolectricTestRunner.class)
public class MicDataProcessorTest {

    private interface Sound {
        double at(long sample);
    }

    /** Samples at 44.1 kHz, given at the pace a microphone gives them. */
    private static void play(final Sound sound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) Math.round(sound.at(position++) * 32767);
                }
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static Sound tone(final double hertz, final double amplitude) {
        return sample -> amplitude * Math.sin(2 * Math.PI * hertz * sample / 44100);
    }

    /** Listens until the awaited event comes (30 s at most), or for 2 s when none is awaited. */
    private static List<BabyEvent> listen(MeldariaApplication app, Sound sound, BabyEvent awaited) throws InterruptedException {
        final List<BabyEvent> events = new CopyOnWriteArrayList<BabyEvent>();
        play(sound);
        MicDataProcessor processor = new MicDataProcessor(app, (event, value) -> events.add(event));
        processor.start();
        long deadline = System.currentTimeMillis() + (awaited == null ? 2000 : 30000);
        while (System.currentTimeMillis() < deadline && (awaited == null || !events.contains(awaited))) {
            Thread.sleep(50);
        }
        processor.stop();
        return events;
    }

    @Test
    public void cryAndNoiseAreTold() throws InterruptedException {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.setAppFace(BlockScreen.BABY_BLOCK);

        List<BabyEvent> cry = listen(app, tone(3000, 0.05), BabyEvent.CRY);
        assertTrue(cry.contains(BabyEvent.CRY));

        List<BabyEvent> quiet = listen(app, tone(3000, 0.01), null);
        assertTrue(quiet.isEmpty());

        List<BabyEvent> low = listen(app, tone(500, 0.5), null);
        assertFalse(low.contains(BabyEvent.CRY));

        final Random random = new Random(7);
        List<BabyEvent> noise = listen(app, sample -> 0.05 * (2 * random.nextDouble() - 1), BabyEvent.NOISE);
        assertTrue(noise.contains(BabyEvent.NOISE));
        assertFalse(noise.contains(BabyEvent.CRY));
    }
}

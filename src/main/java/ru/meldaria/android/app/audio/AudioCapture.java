/*
 * Runs a dedicated thread that records from the microphone and hands samples to an AudioListener
 * in two block sizes. The constructor probes sample rate, encoding and channel combinations until
 * one AudioRecord initializes. run() then reads from it in a loop and copies each read into a
 * 2048-sample and an 8192-sample ring buffer. Each full small block goes to onSamples as it is.
 * Each full large block is wrapped in an AudioPacket behind a four-short header holding the
 * current gain and gain divider. setGain, pause, resumeCapture and clearListener are called from
 * other threads and reach the loop through shared fields.
 */
package ru.meldaria.android.app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.melmevia.android.packet.AudioPacket;
import mobi.melmevia.android.media.Packet;
import mobi.melmevia.util.RingBufferCopier;

import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

public class AudioCapture extends Thread {

    /**
     * Tried in this order within each rate and encoding, so mono is preferred over stereo.
     */
    public static final short[] channelConfigs = new short[]{
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO
    };
    public static final double log2 = Math.log(2);
    /**
     * Probed from first to last by openRecorder; the first combination that initializes fixes the
     * rate for the life of this object.
     */
    private static int[] sampleRates = new int[]{
            44100, 44100, 22050, 11025, 8000
    };
    /**
     * 16-bit PCM is tried before 8-bit at each rate.
     */
    private static short[] encodings = new short[]{
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT
    };
    private static final String TAG = FormatUtils.logTag(AudioCapture.class);
    private final short[] wideBuffer;
    private final short[] narrowBuffer;
    private final AudioRecord audioRecord;
    /**
     * Block size delivered to onSamples; the analyzer reads 2048 values from each block it is
     * given.
     */
    private final int narrowSize = 2 * 1024;
    /**
     * Block size that, with the four header shorts in front, becomes one AudioPacket payload.
     */
    private final int wideSize = 8 * 1024;
    private int bufferSize;
    private int audioSource;
    private int sampleRate;
    private short encoding;
    private short channelConfig;
    private short[] readBuffer;
    private AudioListener listener;
    /**
     * Write positions in the two ring buffers, carried between reads so blocks can span read
     * boundaries; both restart at 0 after a read error.
     */
    int wideOffset;
    int narrowOffset;
    private float gain = 1f;
    /**
     * The float bits of gain split big-endian into two shorts; rewritten by setGain and read by
     * the capture thread when a packet is built.
     */
    private short[] gainBytes = new short[2];
    private int micGainDivider;
    /**
     * Checked once per loop pass; while set, the capture thread sleeps in 100 ms steps instead of
     * reading.
     */
    private AtomicBoolean paused = new AtomicBoolean();
    private short[] dividerBytes = new short[2];

    public AudioCapture(final AudioListener listener) {
        this.listener = listener;
        wideBuffer = new short[wideSize];
        narrowBuffer = new short[narrowSize];
        // The recorder is opened here, on the constructing thread, before start(). It is null when
        // no combination works, and sampleRate is then still 0 in the log line.
        audioRecord = openRecorder();
        Clog.da(TAG, "init-audio-buffer-for[", sampleRate, "Hz]");
        setPriority(NORM_PRIORITY + 1);
    }

    public final void resumeCapture() {
        paused.set(false);
    }

    public final void pause() {
        paused.set(true);
    }

    public final void clearListener() {
        this.listener = null;
    }

    public final float getGain() {
        return gain;
    }

    /**
     * Nested loops try rate, then encoding, then channel config, 20 combinations in all. For each
     * one getMinBufferSize gives the size, and a recorder that reaches STATE_INITIALIZED is kept
     * with its settings stored; otherwise it is released. An exception from one combination is
     * logged and the next is tried, and null comes back when every one fails.
     */
    private AudioRecord openRecorder() {
        for (int rate : sampleRates) {
            for (short format : encodings) {
                for (short cf : channelConfigs) {
                    try {
                        Clog.da(TAG,
                                "Attempting rate ", rate, "Hz, bits: ", format, ", channel: ", cf);
                        int size = AudioRecord.getMinBufferSize(rate, cf, format);

                        if (size != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    rate, cf, format, size);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRate = rate;
                                bufferSize = size;
                                encoding = format;
                                audioSource = MediaRecorder.AudioSource.MIC;
                                channelConfig = cf;
                                // readBuffer gets bufferSize elements, and run() asks for that
                                // many on each read.
                                readBuffer = new short[bufferSize];
                                return recorder;
                            }
                            recorder.release();
                        }
                    } catch (Exception e) {
                        Clog.e(TAG, rate + "Exception, keep trying.",e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        setName(String.format("audio-sensor-thread[fr:%s, buffer-size:%s][af: %s][as: %s][cf: %s]",
                sampleRate, bufferSize, encoding, audioSource, channelConfig));
        // With no recorder the thread ends at once and nothing is ever delivered.
        if (audioRecord == null) {
            Clog.w(TAG, "audio-not-initialized");
        } else {
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Clog.wtf(TAG, e);
                // If recording can't start, the recorder is released and the thread ends without
                // entering the loop.
                releaseRecorder();
                return;
            }
            try {
                wideOffset = 0;
                narrowOffset = 0;

                final RingBufferCopier.BufferFullListener narrowListener =
                        new RingBufferCopier.BufferFullListener() {
                    @Override
                    public final void onBufferFull(final short[] buffer) {
                        // Copying the listener to a local keeps the null check and the call on one
                        // reference while clearListener may run on another thread.
                        final AudioListener l = listener;
                        if (l != null) {
                            l.onSamples(buffer);
                        }
                    }
                };
                final RingBufferCopier.BufferFullListener wideListener =
                        new RingBufferCopier.BufferFullListener() {
                    @Override
                    public final void onBufferFull(final short[] buffer) {
                        final AudioListener l = listener;
                        if (l != null) {
                            // payload: gain (2 shorts), gain divider (2 shorts), then the samples
                            final short[] payload = new short[buffer.length + 4];
                            final ShortBuffer sb = ShortBuffer.wrap(payload);
                            sb.put(gainBytes);
                            sb.put(dividerBytes);
                            System.arraycopy(buffer, 0, payload, 4, buffer.length);
                            l.onPacket(new AudioPacket(payload,
                                    System.currentTimeMillis()));
                        }
                    }
                };

                int readLength;
                while (!isInterrupted()) {
                    if (paused.get()) {
                        // Sleeping here lets an interrupt end the loop through
                        // InterruptedException even while paused.
                        Thread.sleep(100);
                    } else {
                        try {
                            // Each read feeds both ring buffers in turn; each copy takes that
                            // buffer's full-block listener and returns its new write offset.
                            readLength = audioRecord.read(readBuffer, 0, bufferSize);
                            narrowOffset = RingBufferCopier.copyCircular(readBuffer, readLength,
                                    narrowBuffer,  narrowOffset, narrowListener);
                            wideOffset = RingBufferCopier.copyCircular(readBuffer, readLength,
                                    wideBuffer, wideOffset, wideListener);
                        } catch (Throwable e) {
                            // Any failure in a read or copy is logged and the thread waits a
                            // second. Both offsets then restart at 0, so partly filled blocks are
                            // discarded. An interrupt during this wait exits through the outer
                            // catch.
                            Clog.d(TAG, e);
                            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                            narrowOffset = 0;
                            wideOffset = 0;
                        }
                    }
                }
            } catch (InterruptedException e) {
                Clog.i(TAG, e);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                // Reached on interrupt or on any escaping error, so a recorder that started
                // recording is stopped and released.
                releaseRecorder();
            }
        }
    }

    /**
     * Stop and release are guarded separately so a failing stop still lets release run.
     */
    private void releaseRecorder() {
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Clog.wtf(TAG, e);
        }
        try {
            audioRecord.release();
        } catch (IllegalStateException e) {
            Clog.wtf(TAG, e);
        }
    }

    /**
     * For gain below 1 the divider is 2 raised to minus the base-2 log of gain, rounded up;
     * otherwise it is 1. Gain 0.3 gives pow of about -1.74 and 2^1.74 of about 3.33, so the
     * divider is 4. Gain 0.5 gives 2, and gain 1.0 or more gives 1. The two API branches compute
     * the same value in float or in double. Both values are then stored as header shorts for the
     * following packets.
     */
    public final void setGain(final float gain) {
        this.gain = gain;
        double pow = Math.log(gain) / log2;
        if (pow < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                micGainDivider = (int)FloatMath.ceil(FloatMath.pow(2, (float) -pow));
            } else {
                micGainDivider = (int) FloatMath.ceil((float) Math.pow(2.0d, -pow));
            }
            Clog.da(TAG, "set-mic-gain[mic-gain-divider: ", micGainDivider,
                    "]");
        } else {
            micGainDivider = 1;
        }
        // divider and gain are each split into two shorts for the packet header
        ByteBuffer b = ByteBuffer.wrap(new byte[4]);
        // ByteBuffer is big-endian by default, so the first short holds the high 16 bits: divider
        // 4 becomes {0, 4}, and gain 1.0f, bits 0x3F800000, becomes {0x3F80, 0}.
        b.putInt(micGainDivider);
        // Position is rewound before each view and each write so both values reuse the same four
        // bytes.
        b.position(0);
        b.asShortBuffer().get(dividerBytes);
        b.position(0);
        b.putFloat(gain);
        b.position(0);
        b.asShortBuffer().get(gainBytes);
    }

    /**
     * Receives the two outputs of the capture loop: small raw blocks and header-prefixed packets.
     */
    public static interface AudioListener {

        void onPacket(Packet packet);

        void onSamples(short[] buffer);
    }
}

/*
 * Owns the microphone pipeline: it starts an AudioCapture thread, an FFT analyzer thread that
 * turns sample blocks into NOISE and CRY events, and a stream sender for audio packets. On start
 * it loads both sensitivities, starts the analyzer and replaces any capture thread. On stop it
 * detaches and ends the capture, resets the analyzer and stops the sender. Listen and mute
 * commands are queued as tasks, while pause and resume act on the capture directly. The analyzer
 * also adjusts capture gain after each block, so thresholds and the capture field are shared
 * across threads.
 */
package ru.meldaria.android.app.audio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import audio.dsp.fft.core.FastFourierTransform;

import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import mobi.melmevia.android.worker.QueueWorker;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.TwoSlotQueue;
import ru.meldaria.android.app.motion.ScaleListener;
import ru.meldaria.android.app.upnp.MediaStreamSender;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

public class MicDataProcessor extends QueueWorker {

    private static final String TAG = FormatUtils.logTag(MicDataProcessor.class);

    /**
     * Cry thresholds: energy must exceed energyThreshold in three consecutive blocks, and a peak
     * among them must exceed cryThreshold; both are recomputed by setCrySensitivity.
     */
    private double energyThreshold = 0.01;
    private double cryThreshold = 10d;
    private int noiseSensitivity;
    /**
     * Largest normalized sample above which a NOISE event fires; replaced by setNoiseSensitivity
     * in onStarted.
     */
    private double noiseThreshold = 0.2d;
    private AudioCapture capture;
    private int crySensitivity;
    /**
     * Read by MicDataListener on the capture thread to forward packets; assigned only inside
     * listenMic tasks.
     */
    MediaStreamSender sender;
    private final MeldariaApplication app;
    /**
     * Read by MicDataListener to forward sample blocks to the analysis thread.
     */
    FftAnalyzer analyzer;

    private ScaleListener listener;

    public MicDataProcessor(final MeldariaApplication application,
                            final ScaleListener listener) {
        super(7);
        this.app = application;
        analyzer = new FftAnalyzer();
        this.listener = listener;
    }

    /**
     * Runs on the worker queue: it stops the current sender, if any, but leaves the field set.
     */
    public final void muteMic(final int micId) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[mute-mic, mic-id=", micId, "]");
                MediaStreamSender s = sender;
                if (s != null) {
                    Clog.d(TAG, "stop-listen-mic-for-address[",
                            s.getStatus(), "]");
                    s.stop();
                }
            }
        });
    }

    @Override
    protected final void onStarted() throws Throwable {
        // Saved sensitivity deltas default to 0, which selects the base thresholds.
        setCrySensitivity(app.loadInt("$cry-detector-sensitivity-delta$", 0));
        setNoiseSensitivity(app.loadInt("$noise-detector-sensitivity-delta$", 0));
        analyzer.startWorker();
        // Any capture left from an earlier start is interrupted and given up to 250 ms to end
        // before a new one replaces it.
        if (capture != null) {
            capture.interrupt();
            try {
                capture.join(250);
                capture = null;
            } catch (InterruptedException e) {
                Clog.i(TAG, e.getLocalizedMessage(), e);
            }
        }
        capture = new AudioCapture(new MicDataListener(this));
        capture.start();
    }

    @Override
    protected final void onStopped() throws Throwable {
        if (capture != null) {
            // Clearing the listener first keeps further samples and packets from reaching the
            // analyzer and sender while the thread winds down; the join waits up to 10 s for it to
            // release the recorder.
            capture.setPriority(Thread.NORM_PRIORITY);
            capture.clearListener();
            capture.interrupt();
            try {
                capture.join(TimeUnit.SECONDS.toMillis(10));
                capture = null;
            } catch (InterruptedException e) {
                Clog.wtf(TAG, e);
            }
        }
        analyzer.reset();
        final MediaStreamSender s = sender;
        if (s != null) {
            s.stop();
        }
        // capture is still set here only if the join above was interrupted; it is interrupted
        // again and dropped.
        if (capture != null) {
            capture.interrupt();
            capture = null;
        }
        if (s != null) {
            s.stop();
        }
    }

    @Override
    public final String getThreadName() {
        return "mic-data-processor";
    }

    /**
     * Queued so sender changes happen on the worker thread. A null UPnP service, or a null or
     * empty address, only logs a warning. A running sender whose status equals the address is
     * kept. Any other sender is stopped and replaced by a new one started for the address.
     */
    public final void listenMic(final int micId, final String address) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[listen-mic, mic-id=", micId, "]");
                Clog.da(TAG, "start-send-audio-data[mic-id: ", micId,
                        ", network-address: ", address, "]");
                AndroidUpnpService s = app.getService(AndroidUpnpServiceImpl.class);
                if (s == null) {
                    Clog.w(TAG, "can-not-start-listen-mic[upnp-service is null]");
                } else if (address == null) {
                    Clog.w(TAG, "can-not-start-listen-mic[parent-block-network-address is null]");
                } else if (address.isEmpty()){
                    Clog.w(TAG, "can-not-start-listen-mic[parent-block-network-address is empty]");
                } else {
                    if (sender != null) {
                        if (sender.getStatus().equals(address) && sender.isRunning()) {
                            return;
                        }
                        sender.stop();
                        sender = null;
                    }
                    Clog.d(TAG, "start-listen-mic-and-send-stream-into-address[",
                            address, "]");
                    Clog.da(TAG, "try listen mic[", micId, "]");
                    final MediaStreamSender prev = sender;
                    if (prev != null) {
                        prev.stop();
                    }
                    sender = new MediaStreamSender(address,
                            65600, false);
                    sender.start();
                    Clog.d(TAG, "start-listen-mic...");
                }
            }
        });
    }

    /**
     * Acts at once, not through the queue; the capture thread sees the flag on its next pass.
     */
    public final void pauseMic() {
        if (capture != null) {
            capture.pause();
        }
    }

    public final void resumeMic() {
        if (capture != null) {
            capture.resumeCapture();
        }
    }

    /**
     * Zero keeps the base thresholds. Each negative step doubles both, and each positive step
     * multiplies both by 0.7. et ends in cryThreshold and ct in energyThreshold. Value -2 gives 40
     * and 0.04, and value 2 gives 4.9 and 0.0049.
     */
    public final void setCrySensitivity(final int value) {
        crySensitivity = value;
        if (value == 0) {
            energyThreshold = 0.01;
            cryThreshold = 10d;
        } else {
            double et = 10d;
            double ct = 0.01d;
            for (int i = 0; i > value; i--) {
                et *= 2;
                ct *= 2;
            }
            for (int i = 0; i < value; i++) {
                et *= 0.7;
                ct *= 0.7;
            }
            energyThreshold = ct;
            cryThreshold = et;
        }
    }

    /**
     * Same scaling as the cry sensitivity from a base of 0.02: progress -1 gives 0.04, and
     * progress 3 gives 0.02 × 0.343 ≈ 0.00686.
     */
    public final void setNoiseSensitivity(final int progress) {
        noiseSensitivity = progress;
        if (progress == 0) {
            noiseThreshold = 0.02;
        } else {
            double et = 0.02;
            for (int i = 0; i > progress; i--) {
                et *= 2;
            }
            for (int i = 0; i < progress; i++) {
                et *= 0.7;
            }
            noiseThreshold = et;
        }
    }

    /**
     * Analyses sample blocks on its own thread, fed through a queue by the capture thread. The
     * history fields keep the peak and energy of the two previous blocks for cry detection.
     */
    final class FftAnalyzer {

        /**
         * Analysis window; each queued block must hold at least these 2048 values.
         */
        private final double[] samples = new double[2 * 1024];
        /**
         * Hand-off between the capture thread and the analysis thread; when an add fails in feed,
         * the block is dropped.
         */
        private final BlockingQueue<short[]> queue = new TwoSlotQueue<>();
        private Thread worker;
        private double lastPeak;
        private double prevPeak;
        private double lastEnergy;
        private double prevEnergy;
        private final FastFourierTransform fft = new FastFourierTransform();

        /**
         * Synchronized with startWorker so a reset and a restart cannot interleave.
         */
        public final synchronized void reset() {
            stopWorker();
            queue.clear();
        }

        /**
         * Interrupts the worker and waits 100 ms. If it is still alive, it interrupts again, joins
         * for up to 250 ms, clears the field and returns true. If the thread ended within the
         * first 100 ms, the field stays set and false is returned; feed then sees a dead thread
         * and restarts it.
         */
        private boolean stopWorker() {
            if (worker != null) {
                worker.interrupt();
                try {
                    Thread.sleep(100);
                    if (worker.isAlive()) {
                        worker.interrupt();
                        worker.join(250);
                        worker = null;
                        return true;
                    }
                } catch (InterruptedException e) {
                    Clog.i(TAG, e);
                } catch (Throwable e) {
                    Clog.wtf(TAG, e);
                }
            }
            return false;
        }

        /**
         * Called from the capture side for each small block. It restarts the worker whenever it is
         * missing or has died, then queues the block. A refused add or any other failure is logged
         * and the block dropped.
         */
        public final void feed(final short[] audioBuffer) {
            try {
                Thread t = worker;
                if (t == null || !t.isAlive()) {
                    startWorker();
                }
                queue.add(audioBuffer);
            } catch (Throwable e) {
                Clog.d(TAG, "audio-queue-is-full");
            }
        }

        /**
         * Clears stale blocks and stops any previous worker before starting the new one.
         */
        public final synchronized void startWorker() {
            queue.clear();
            stopWorker();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The outer loop ends on interrupt or when the processor is no longer
                        // started. The inner loop leaves when a poll waits 1 s without a block, so
                        // the outer condition is checked again.
                        while (!Thread.currentThread().isInterrupted() &&
                                isStarted()) {
                            while (!Thread.currentThread().isInterrupted()) {
                                final short[] audioBuffer = queue.poll(1,
                                        TimeUnit.SECONDS);
                                if (audioBuffer != null) {
                                    double max = 0;
                                    for (int i = 0; i < samples.length; i++) {
                                        // Samples are divided by 32768, giving -1 to just under 1;
                                        // max tracks only the largest positive value, so a sample
                                        // of 16384 gives 0.5.
                                        double v = audioBuffer[i]/((double)Short.MAX_VALUE+1);
                                        max = max < v ? v : max;
                                        samples[i] = v;
                                    }
                                    // Interrupt checks around the transform let a stop end the
                                    // loop without emitting events.
                                    if (Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    fft.transform(samples);
                                    if (Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    // With the base noise threshold 0.02, any block whose largest
                                    // sample exceeds about 655 raises NOISE with that level.
                                    if (max > noiseThreshold && listener != null) {
                                        listener.onScale(BabyEvent.NOISE, (float) max);
                                    }
                                    // strongest bin and total energy in bins 93..185
                                    double peakBin = 0;
                                    double peak = 0;
                                    double energy = 0;
                                    // Read as bins of a 44100 Hz capture over 2048 values, each
                                    // index spans about 21.5 Hz, so this range covers about 2.0 to
                                    // 4.0 kHz.
                                    for (int i = 93; i <= 185; i++) {
                                        double b = samples[i]*samples[i];
                                        if (peak < b) {
                                            peakBin = i;
                                            peak = b;
                                        }
                                        energy += b;
                                    }
                                    // Energy is the root of the summed squares scaled down by
                                    // 2000; peak is the magnitude at the strongest index.
                                    energy = Math.sqrt(energy)/2000.0;
                                    peak = Math.sqrt(peak);
                                    // A CRY event needs energy above threshold in this block and
                                    // the two before it, plus a peak above cryThreshold in at
                                    // least one of those three; the level reported is this block's
                                    // energy.
                                    if (energy > energyThreshold &&
                                            lastEnergy > energyThreshold &&
                                            prevEnergy > energyThreshold) {
                                        Clog.da(TAG,
                                                "baby-cry-detection[k: ", max,
                                                "k3: ", peak,
                                                "k2: ", energy,
                                                "a: ", (int) peakBin,
                                                "][", System.currentTimeMillis(),
                                                "]ms");
                                        if (peak > cryThreshold ||
                                                lastPeak > cryThreshold ||
                                                prevPeak > cryThreshold) {
                                            if (listener != null) {
                                                listener.onScale(BabyEvent.CRY, (float) energy);
                                            }
                                        }
                                    }
                                    // History shifts after every block, whether or not an event
                                    // fired, so one quiet block breaks the three-block run.
                                    prevEnergy = lastEnergy;
                                    prevPeak = lastPeak;
                                    lastEnergy = energy;
                                    lastPeak = peak;

                                    // strongest bin in 372..1024 drives the mic gain control
                                    double maxOfPowerSq = 0;
                                    double freq = 0;
                                    double p = 0;
                                    // The strongest squared value in this upper range drives
                                    // automatic gain, apart from the cry range.
                                    for (int i = 372; i <= 1024; i++) {
                                        p = samples[i]*samples[i];
                                        if (maxOfPowerSq < p) {
                                            freq = i;
                                            maxOfPowerSq = p;
                                        }
                                    }

                                    final AudioCapture c2 = capture;
                                    if (c2 != null) {
                                        float gain = c2.getGain();
                                        // Above 0.8 the gain is cut: halved above 10, otherwise
                                        // multiplied by 0.9. Otherwise it is raised and capped at
                                        // 1: gain 0.5 becomes 0.8, and gain 0.8 becomes 1.28,
                                        // which is clamped to 1. setGain runs on this thread while
                                        // the capture thread reads the header shorts it writes.
                                        if (maxOfPowerSq > 0.8) {
                                            Clog.da(TAG,
                                                    "Need to decrease mic gain: [maxOfPowerSq:",
                                                    maxOfPowerSq,
                                                    ", freq: ", (freq * 44100f / 2048),
                                                    "]");
                                            if (maxOfPowerSq > 10f) {
                                                c2.setGain(0.5f * gain);
                                            } else {
                                                c2.setGain(0.9f * gain);
                                            }
                                        } else {
                                            if (maxOfPowerSq > 1f) {
                                                gain = 1.2f * gain;
                                            } else {
                                                gain = 1.6f * gain;
                                            }
                                            // A result that barely differs from the current gain
                                            // is also snapped to 1.
                                            gain = gain > 1f || Math.abs(gain - c2.getGain()) < 0.0001 ?
                                                    1f : gain;
                                            c2.setGain(gain);
                                        }
                                    }
                                    // When network activity is disabled, the whole processor is
                                    // stopped from this thread.
                                    Thread.yield();
                                    if (app.isNetworkActivityDisabled()) {
                                        stop();
                                    }
                                    // The 500 ms pause limits analysis to about two blocks a
                                    // second; blocks arriving meanwhile wait in the queue or are
                                    // dropped when it refuses them.
                                    Thread.sleep(500);
                                } else {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Clog.i(TAG, e);
                    }
                }
            }, "polling-thread-for-fft-audio-blocks");
            // Errors that escape the worker thread are passed to the processor's own handler.
            worker.setUncaughtExceptionHandler(MicDataProcessor.this);
            worker.start();
        }
    }
}

/*
 * Runs on a QueueWorker thread that starts camera motion detection through EyesService and turns
 * each reported frame into either a FrameData pushed to the BabyBlockService channel or a
 * header-prefixed VideoPacket handed to a MediaStreamSender. Most public setters enqueue Runnables
 * so that service calls happen on the worker thread, while setSensitivity computes thresholds and
 * setDebugMode writes its field on the calling thread. Frames larger than the current video mode
 * are scaled down by a RenderScript kernel whose allocations and index tables processFrame builds,
 * then rebuilds whenever the sizes change. The static renderLock guards that RenderScript state,
 * and frame delivery skips resizing and sending while any thread holds it. onStarted picks the
 * camera and thresholds, and onStopped stops detection, streaming, RenderScript and recording.
 */
package ru.meldaria.android.app.motion;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.android.media.FileVideoRecorder;
import mobi.melmevia.android.media.Packet;
import mobi.melmevia.android.media.VideoPacket;
import mobi.melmevia.android.media.VideoRecorder;
import mobi.melmevia.android.worker.QueueWorker;
import mobi.melmevia.bm.video.VideoModeType;
import mobi.melmevia.bm.contract.VideoResolutions;
import org.dalvaren.android.LocalService;
import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.model.BabyEvent;
import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.image.ServiceControl;
import ru.meldaria.android.app.image.VideoModes;
import ru.meldaria.android.app.frame.FrameData;
import ru.meldaria.android.app.channel.FrameSink;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.EyesService;
import ru.meldaria.android.app.upnp.FrameListener;
import ru.meldaria.android.app.upnp.MediaStreamSender;
import ru.meldaria.android.callback.Callbacks;

import static ru.meldaria.android.util.FormatUtils.logTag;

public class VideoDataProcessor extends QueueWorker {

    private static final String TAG = logTag(VideoDataProcessor.class);

    /**
     * Source of the running services and of every persisted setting read through loadInt,
     * loadBoolean and loadString.
     */
    private final MeldariaApplication app;
    /**
     * Current stream sender: startStreaming replaces it, stopMotionDetection and onStopped stop
     * it, and onFrame only sends while it exists and is running.
     */
    private ServiceControl motionSender;

    /**
     * Chooses the target size and colour handling for each frame in onFrame; setVideoMode assigns
     * it only after the new allocations were built without error.
     */
    private VideoModeType videoMode;

    /**
     * Context and kernel for scaling frames in processFrame; the four allocations below and
     * resultBuffer belong to this same context and are rebuilt with it.
     */
    private RenderScript renderScript;
    private Yuv4ScaleScript motionScript;
    /**
     * Separate context built by initAllocations for the current video mode and torn down at the
     * start of the next setVideoMode call.
     */
    private RenderScript renderScriptResize;
    private Yuv4ScaleScript resizeScript;
    private RenderScript renderScriptCapture;
    private Allocation resizeInput;
    private Allocation resizeOutput;
    private Allocation grayOutput;
    private Bitmap previewBitmap;

    private Allocation pointAllocation;
    private Allocation indexAllocation;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    /**
     * Output array that processFrame fills and returns; the same instance is returned on each call
     * until the next rebuild allocates a new one.
     */
    private byte[] resultBuffer;

    /**
     * Thresholds derived by setSensitivity from its step count; they are passed to EyesService as
     * the diff and sum thresholds.
     */
    private int deltaThreshold;
    private int prevSumThreshold;

    /**
     * Sizes the current RenderScript objects were built for; set only as the last step of a
     * successful rebuild.
     */
    private FrameFormat frameFormat;

    private ScaleListener callback;
    private boolean debugMode;
    /**
     * Created on the first startRecording call that finds recording enabled, then reused by later
     * calls.
     */
    private VideoRecorder recorder;

    private int previewWidth;
    private int previewHeight;
    private int sensitivity;


    /**
     * Static, so it is shared by every instance; non-fair, and reentrant, so the nested lock calls
     * in setVideoMode and processFrame only raise the hold count. onFrame reads isLocked to drop
     * frames while any thread holds it.
     */
    private static final ReentrantLock renderLock = new ReentrantLock(false);

    // Negative dimensions in the header mark a frame whose luma is subsampled by two
    static Packet buildPacket(byte[] data, int width, int height, boolean unShrink, boolean bw) {
        // Output layout is a 4-byte header of two big-endian shorts (width, height) followed by
        // pixel data. With unShrink, only odd rows and odd columns of the luma plane are kept,
        // giving width*height/4 bytes, and the full chroma plane follows unless bw. Example
        // 640x480 colour: 4 + 76800 + 153600 bytes.
        byte[] outArray;
        final int CONTENT_OFFSET = 4;
        // NV21 chroma is half the luma size (interleaved V/U at quarter resolution);
        // black-and-white packets carry no chroma at all.
        final int chromaLen = (bw) ? 0 : width * height / 2;

        if (unShrink) {
            outArray = new byte[CONTENT_OFFSET + width * height / 4 + chromaLen];
            ByteBuffer outBuffer = ByteBuffer.wrap(outArray);
            short sw = (short) width;
            short sh = (short) height;
            outBuffer.putShort((short) -sw);
            outBuffer.putShort((short) -sh);

            // Chroma byte count, copied unchanged after the subsampled luma.
            int iEnd = sw * sh / 2;
            int horEnd = sw / 2;
            byte[] hor = new byte[horEnd];

            int inputStep = sw;
            int outputStep = horEnd;
            int outputOffset = CONTENT_OFFSET;
            int inputOffset = sw;
            // Each pass reads one odd source row (starting at offset sw, stepping two rows) and
            // writes half a row. Example sw=4, sh=2: one pass reads columns 1 and 3 of row 1 into
            // two output bytes.
            for (int i = 1; i < sh; i += 2, inputOffset += inputStep * 2, outputOffset += outputStep) {
                for (int j = 1, k = 0; j < sw; j += 2, k++) {
                    hor[k] = data[inputOffset + j];
                }
                System.arraycopy(hor, 0, outArray, outputOffset, outputStep);
            }

            // After the loop inputOffset has passed one row beyond the luma plane (sw + sh*sw for
            // even sh), so stepping back one row lands on sw*sh, where NV21 chroma starts.
            int arrayEnd = inputOffset - inputStep;
            if (!bw)
                System.arraycopy(data, arrayEnd, outArray, outputOffset, iEnd);

        } else {
            outArray = new byte[CONTENT_OFFSET + width * height + chromaLen];
            ByteBuffer outBuffer = ByteBuffer.wrap(outArray);
            outBuffer.putShort((short) width);
            outBuffer.putShort((short) height);
            // Copies luma plus chroma, or luma only for bw, since the array length already
            // excludes chroma in that case.
            System.arraycopy(data, 0, outArray, CONTENT_OFFSET, outArray.length - CONTENT_OFFSET);
        }

        // Stamps the packet with the current wall-clock time and records both flags so the
        // receiver can interpret the layout.
        return new VideoPacket(outArray, System.currentTimeMillis(), width, height, bw, unShrink);
    }

    /**
     * Pushes the thresholds to a running EyesService; if the service is absent, the values are
     * only logged and not retried.
     */
    void updateMotionSensitivity(int prevSumThreshold, int deltaThreshold) {
        EyesService eyes = app.getService(EyesService.class);
        if (eyes == null) {
            Clog.w(TAG, "can-not-update-motion-detector-sensitivity[eyes-service is null]");
        } else {
            Clog.da(TAG, "update-motion-detector-sensitivity[prev-sum-threshold=", prevSumThreshold, ", delta-threshold=", deltaThreshold, "]");
            eyes.setSumThreshold(prevSumThreshold);
            eyes.setDiffThreshold(deltaThreshold);
        }
    }


    /**
     * cameraId is only logged. The address is required and must be non-empty. A running sender
     * whose status equals the address is kept as is, and any other sender is stopped before a new
     * one is created and started.
     */
    void startStreaming(int cameraId, String address) {

        Clog.d(TAG, String.format("start-send-video-data[camera-id: %s, network-address: %s]", cameraId, address));
        AndroidUpnpService upnpService = app.getService(AndroidUpnpServiceImpl.class);

        if (upnpService == null) {
            Clog.w(TAG, "can-not-start-motion-detection[upnp-service is null]");
            return;
        }
        if (address == null) {
            Clog.w(TAG, "can-not-start-listen-mic[parent-block-network-address is null]");
            return;
        }
        if (address.isEmpty()) {
            Clog.w(TAG, "can-not-start-motion-detection[network-address is empty]");
            return;
        }
        if (motionSender != null) {
            // getStatus is compared with the target address, so an unchanged, running stream is
            // left untouched.
            if (motionSender.getStatus().equals(address) && motionSender.isRunning()) {
                return;
            } else {
                motionSender.stop();
                motionSender = null;
            }
        }
        Clog.d(TAG, String.format("start-motion-detection-and-send-stream-into-address[%s]", address));
        if (motionSender != null)
            motionSender.stop();
        motionSender = new MediaStreamSender(address, 2592080, true);
        motionSender.start();
    }

    /**
     * Returns the BabyBlockService message channel, or null when that service is not running; a
     * null result makes onFrame fall back to the stream sender.
     */
    FrameSink getBabyMessageChannel() {
        FrameSink babyChannel = null;
        BabyBlockService babyBlock = app.getService(BabyBlockService.class);
        if (babyBlock != null) {
            babyChannel = babyBlock.getMessageChannel();
        }
        return babyChannel;
    }

    /**
     * Does nothing without a sender. Otherwise it stops the sender, keeping the reference, and
     * moves detection back to the saved motion camera (default 0) when the active camera differs
     * and both ids are below the device's camera count.
     */
    void stopMotionDetection() {
        if (motionSender != null) {
            Clog.d(TAG, "stop-motion-detection-for-address[", motionSender.getStatus(), "]");
            motionSender.stop();

            EyesService eyes = app.getService(EyesService.class);
            if (eyes == null) {
                Clog.w(TAG, "can-not-switch-on-detection-mode[eyes-service is null]");
            } else {
                int trueMotionCamera = app.loadInt("$camera-for-motion-detection$", 0);
                int activeCamera = eyes.getActiveCameraId();
                // A negative active id means no camera is open, so no switch is attempted.
                if (activeCamera >= 0) {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    if (activeCamera != trueMotionCamera && activeCamera < numberOfCameras) {
                        if (trueMotionCamera < numberOfCameras) {
                            eyes.releaseCamera(activeCamera);
                            eyes.startMotionDetectionOn(trueMotionCamera, callback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads persisted settings once: debug flag, video mode (falling back to the contract's
     * default name), and a preview size of 640x480 unless stored otherwise.
     */
    public VideoDataProcessor(MeldariaApplication app, ScaleListener callback) {
        super(7);
        this.app = app;
        this.callback = callback;
        debugMode = app.loadBoolean("$video-data-processor-debug-mode$", false);
        videoMode = VideoModeType.fromName(app.loadString("$video-mode$", VideoResolutions.VideoModes.getDefault()));
        previewWidth = app.loadInt("$preview_width$", 640);
        previewHeight = app.loadInt("$preview_height$", 480);
    }

    /**
     * Queued so that it runs in order with other commands on the worker thread; cameraId is only
     * logged.
     */
    public final void stopCamera(final int cameraId) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[stop-camera, camera-id= ", cameraId, "]");
                stopMotionDetection();
            }
        });
    }

    public final void playCamera(final int cameraId, final String address) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[play-camera, camera-id= ", cameraId, "]");
                startStreaming(cameraId, address);
            }
        });
    }

    /**
     * Queued; the listener given to addServiceListener receives the EyesService and calls
     * switchCamera on it.
     */
    public final void stopEyes() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                app.addServiceListener(EyesService.class, new Callbacks.ServiceListener() {
                    @Override
                    public void onService(LocalService service) {
                        ((EyesService) service).switchCamera();
                    }
                });
            }
        });
    }


    /**
     * Written on the caller's thread with no queueing; onFrame reads the field on each frame, and
     * startDetection reloads it from settings when it runs.
     */
    public final void setDebugMode(Boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Acts only on devices with two or more cameras. When the id differs from the saved one, the
     * service switches camera if its active camera is not the requested one. The id is saved even
     * when unchanged.
     */
    public final void setMotionCamera(final int cameraId) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                int numberOfCameras = Camera.getNumberOfCameras();
                if (numberOfCameras >= 2) {
                    int prevMotionCamera = app.loadInt("$camera-for-motion-detection$", 0);
                    if (prevMotionCamera != cameraId) {
                        app.addServiceListener(EyesService.class, new Callbacks.ServiceListener() {
                            @Override
                            public void onService(LocalService service) {
                                EyesService eyes = ((EyesService) service);

                                if (eyes.getActiveCameraId() != cameraId) {
                                    eyes.switchCamera();
                                }
                            }
                        });
                    }
                    app.saveInt("$camera-for-motion-detection$", cameraId);
                }
            }
        });
    }

    /**
     * Each positive step multiplies both thresholds by 0.6 and each negative step by 1.4, so
     * higher values give lower thresholds. Example: 2 gives 3000*0.36=1080 and 15000*0.36=5400; -1
     * gives 4200 and 21000. Zero restores 3000/15000 but enqueues no update.
     */
    public final void setSensitivity(int sensitivity) {
        final double startValueSum = 3000d;
        final double startValueDiff = 15000d;
        this.sensitivity = sensitivity;
        if (sensitivity == 0) {
            prevSumThreshold = (int) startValueSum;
            deltaThreshold = (int) startValueDiff;
        } else {
            double prevSumThreshold = startValueSum;
            double deltaThreshold = startValueDiff;

            // Runs only for negative sensitivity; the loop below runs only for positive values, so
            // at most one of the two applies.
            for (int i = 0; i > sensitivity; i--) {
                deltaThreshold *= 1.4d;
                prevSumThreshold *= 1.4;
            }
            for (int i = 0; i < sensitivity; i++) {
                prevSumThreshold *= .6;
                deltaThreshold *= .6;
            }
            this.prevSumThreshold = (int) Math.round(prevSumThreshold);
            this.deltaThreshold = (int) Math.round(deltaThreshold);

            // The queued task reads the fields when it runs, so a later setSensitivity call made
            // before it runs sends its own newer values.
            enqueue(new Runnable() {
                @Override
                public void run() {
                    Clog.da(TAG, "baby-block-cmd[update-motion-detection-sensitivity, prev-sum-threshold=", VideoDataProcessor.this.prevSumThreshold, ", delta-threshold=", VideoDataProcessor.this.deltaThreshold, "]");
                    updateMotionSensitivity(VideoDataProcessor.this.prevSumThreshold, VideoDataProcessor.this.deltaThreshold);
                }
            });
        }
    }

    /**
     * Returns early for the current mode. Otherwise, under renderLock, it destroys the previous
     * resize context, builds allocations sized by mode (240p 320x240, 360p 480x360, anything else
     * 640x480), then records the mode. Any Throwable is logged and tracked, and a RESET_VIDEO_MODE
     * event is logged to BabyBlockService if it is running.
     */
    public final void setVideoMode(VideoModeType videoMode) {
        if (videoMode == this.videoMode) {
            Clog.d(TAG, "video-mode-not-changed[same as previous]");
            return;
        }

        boolean startRenderingError = false;

        renderLock.lock();
        try {
            renderLock.lock();
            try {

                // renderScriptResize is null until the first successful initAllocations, so the
                // first call skips teardown; finish waits for queued work before the objects are
                // destroyed.
                if (renderScriptResize != null) {
                    renderScriptResize.finish();
                    resizeScript.destroy();
                    resizeInput.destroy();
                    resizeOutput.destroy();
                    grayOutput.destroy();
                    renderScriptResize.destroy();
                    previewBitmap.recycle();
                }
            } finally {
                renderLock.unlock();
            }

            switch (videoMode) {
                case C240P:
                case BW240P:
                    initAllocations(320, 240);
                    break;
                case C360P:
                case BW360P:
                    initAllocations(480, 360);
                    break;
                default:
                    initAllocations(640, 480);
                    break;
            }

            // Assigned only after initAllocations returns, so a failure leaves the previous mode
            // in effect.
            this.videoMode = videoMode;
            Clog.d(TAG, "video-mode-changed[", videoMode.getKey(), "]");

        } catch (Throwable t) {
            Clog.wtf(TAG, t);
            AnalyticsTracker.getInstance(app).trackException(TAG, t);
            startRenderingError = true;
        } finally {
            renderLock.unlock();
        }

        if (startRenderingError) {
            BabyBlockService bbs = app.getService(BabyBlockService.class);
            if (bbs != null) {
                bbs.logEventValue(BabyEvent.RESET_VIDEO_MODE.ordinal(), 0f);
            }
        }

    }

    /**
     * Returns true only when the "$record-video$" setting is on and no recorder is already
     * started. If creating a FileVideoRecorder throws IOException, it returns false and leaves
     * recorder null, so the next call tries again.
     */
    public final boolean startRecording() {
        boolean recordingStarted = false;
        if (app.loadBoolean("$record-video$", false) && (recorder == null || !recorder.isStarted())) {
            if (recorder == null)
                try {
                    recorder = new FileVideoRecorder();
                } catch (IOException e) {
                    Clog.e(TAG, e);
                    return recordingStarted;
                }

            recorder.start();
            recordingStarted = true;
        }

        return recordingStarted;
    }

    public final void stopRecording() {
        if (recorder != null && recorder.isStarted())
            recorder.stop();
    }

    /**
     * Turns any Throwable from processFrame, including interruption, into a null result logged at
     * verbose level; onFrame then sends the unscaled frame.
     */
    private byte[] resizeFrame(byte[] readBuffer,
                               int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        byte[] frameDataResized = null;
        try {
            frameDataResized = processFrame(readBuffer, srcWidth, srcHeight, dstWidth, dstHeight);
        } catch (Throwable t) {
            Clog.v(TAG, t);
        }
        return frameDataResized;
    }

    /**
     * Returns null at once if the thread is interrupted. Otherwise it holds renderLock for the
     * rebuild check, the rebuild and the kernel run, so the RenderScript objects cannot be torn
     * down mid-frame. The result is resultBuffer in NV21 layout at the destination size.
     */
    private byte[] processFrame(byte[] readBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight) throws InterruptedException {
        if (Thread.currentThread().isInterrupted())
            return null;
        renderLock.lockInterruptibly();
        try {
            // Rebuild when the source or target size changes, or when no script exists.
            // renderScript is nulled in onStopped, so the next frame after a restart rebuilds even if
            // frameFormat still matches. The motionScript checks compare against the exact values
            // set below, including setHeight(srcWidth * srcHeight).
            if (frameFormat == null || !frameFormat.matches(srcWidth, srcHeight, dstWidth, dstHeight) ||
                    !(renderScript != null && motionScript != null && motionScript.getScale() == dstWidth &&
                            motionScript.getMode() == dstWidth * dstHeight &&
                            motionScript.getWidth() == srcWidth &&
                            motionScript.getHeight() == srcWidth * srcHeight)) {

                // releaseRenderScript and the inner lockInterruptibly take renderLock again on the
                // thread that already holds it; the hold count rises and falls back, and the outer
                // lock stays held.
                releaseRenderScript();
                renderLock.lockInterruptibly();
                try {
                    renderScript = RenderScript.create(app);
                    motionScript = new Yuv4ScaleScript(renderScript, app.getResources());
                    // NV21 has 12 bits per pixel, so the input is srcWidth*srcHeight*3/2 bytes,
                    // e.g. 640x480 gives 460800.
                    int inputArraySize = srcWidth * srcHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                    inputAllocation = Allocation.createSized(renderScript, Element.U8(renderScript), inputArraySize);
                    motionScript.setInput(inputAllocation);
                    motionScript.setHeight(srcWidth * srcHeight);
                    motionScript.setWidth(srcWidth);
                    int srcY = srcWidth * srcHeight;
                    int dstY = dstWidth * dstHeight;
                    int indexArraySize = dstY * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                    int[] indexes = new int[indexArraySize];
                    int[] shiftPointsWidth = buildIndexTable(srcWidth, dstWidth);
                    int[] shiftPointsHeight = buildIndexTable(srcHeight, dstHeight);
                    // Builds one source offset per destination byte: luma entries first, then, for
                    // each even column and row, a pair of interleaved chroma entries. Example
                    // 640x480 to 480x360: dst (0,0) maps to source column 1, row 1, so luma index
                    // 641, and chroma 307200 and 307201.
                    for (int w = 0; w < dstWidth; w++) {
                        for (int h = 0; h < dstHeight; h++) {
                            int srcW = shiftPointsWidth[w];
                            int srcH = shiftPointsHeight[h];
                            indexes[w + h * dstWidth] = srcW + srcH * srcWidth;
                            if (h % 2 == 0 && w % 2 == 0) { // chroma calculation uv: rounding
                                // Source chroma row is srcH/2 (each chroma row is srcWidth bytes)
                                // and the column is srcW rounded down to even, so the second entry
                                // of the pair is always the adjacent byte of the same V/U pair.
                                indexes[w + h / 2 * dstWidth + dstY] = srcY + srcW / 2 * 2 + srcH / 2 * srcWidth;
                                indexes[w + h / 2 * dstWidth + dstY + 1] = indexes[w + h / 2 * dstWidth + dstY] + 1;
                            }
                        }
                    }
                    indexAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), indexes.length);
                    motionScript.setOutput(indexAllocation);
                    indexAllocation.copyFrom(indexes);
                    // One entry per 2x2 destination block holding that block's top-left luma
                    // offset, e.g. dstWidth 480 gives 0, 2, 4, …, then 960 for the second block
                    // row.
                    int halfWidth = dstWidth / 2;
                    int halfHeight = dstHeight / 2;
                    int[] extractSize = new int[halfWidth * halfHeight];
                    for (int i = 0, index = 0; i < dstHeight / 2; i++) {
                        for (int j = 0; j < dstWidth / 2; j++, index++) {
                            extractSize[index] = i * 2 * dstWidth + j * 2;
                        }
                    }
                    Type.Builder pointsTypeBuilder = new Type.Builder(renderScript, Element.I32(renderScript)).setX(halfWidth).setY(halfHeight);
                    pointAllocation = Allocation.createTyped(renderScript, pointsTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                    pointAllocation.copyFrom(extractSize);


                    int outputArraySize = dstWidth * dstHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                    outputAllocation = Allocation.createSized(renderScript, Element.U8(renderScript), outputArraySize);

                    motionScript.setAuxOutput(outputAllocation); // set new output

                    // These setter values match the ones the rebuild check compares against, so an
                    // unchanged size reuses the built objects on later frames.
                    motionScript.setMode(dstWidth * dstHeight);
                    motionScript.setScale(dstWidth);
                    resultBuffer = new byte[dstWidth * dstHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];

                    // Assigned last, so a Throwable in any earlier step leaves frameFormat
                    // unchanged, and a null or mismatched frameFormat makes the next frame attempt
                    // the rebuild again.
                    frameFormat = new FrameFormat(srcWidth, srcHeight, dstWidth, dstHeight);
                } catch (Throwable t) {
                    Clog.wtf(TAG, t);
                } finally {
                    renderLock.unlock();
                }
            }

            // readBuffer must hold at least the NV21 size computed for inputAllocation.
            inputAllocation.copyFrom(readBuffer);
            motionScript.process(pointAllocation);
            //resized data allocation out
            outputAllocation.copyTo(resultBuffer);

        } finally {
            renderLock.unlock();
        }
        return resultBuffer;
    }


    /**
     * Builds a second RenderScript context for the preview size: an NV21-sized byte input, an RGBA
     * and a single-byte-per-pixel output of that size, and a matching ARGB bitmap. Callers must
     * first destroy the previous set, as setVideoMode does, because the fields are overwritten.
     */
    private void initAllocations(int previewWidth, int previewHeight) {
        renderLock.lock();
        try {
            renderScriptResize = RenderScript.create(app);
            resizeScript = new Yuv4ScaleScript(renderScriptResize, app.getResources());
            // setHeight receives the luma byte count, not a row count, the same convention
            // processFrame uses for motionScript.
            resizeScript.setHeight(previewWidth * previewHeight);
            resizeScript.setWidth(previewWidth);
            int arraySize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            resizeInput = Allocation.createSized(renderScriptResize, Element.U8(renderScriptResize), arraySize);
            resizeScript.setInput(resizeInput);
            Type.Builder outputTypeBuilder = new Type.Builder(renderScriptResize, Element.RGBA_8888(renderScriptResize))
                    .setX(previewWidth).setY(previewHeight);
            resizeOutput = Allocation.createTyped(renderScriptResize, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            outputTypeBuilder = new Type.Builder(renderScriptResize, Element.U8(renderScriptResize))
                    .setX(previewWidth).setY(previewHeight);
            grayOutput = Allocation.createTyped(renderScriptResize, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Queued; on the worker it reloads the debug flag, builds the frame listener, and registers
     * with EyesService to apply the thresholds and start detection on cameraId with callback and
     * that listener.
     */
    private void startDetection(final int cameraId, final int prevSum, final int delta) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                debugMode = app.loadBoolean("$video-data-processor-debug-mode$", false);
                final FrameListener frameListener = new FrameListener() {
                    @Override
                    public void onFrame(byte[] frameDataFull, byte[] frameDataResized, int frameWidth, int frameHeight, float progressValue) {
                        // Read once: playCamera replaces the field on the worker thread meanwhile
                        ServiceControl motionSender = VideoDataProcessor.this.motionSender;
                        if (motionSender == null || !motionSender.isRunning())
                            return;
                        if (frameDataFull == null) {
                            Clog.w(TAG, "can-not-append-data-and-send-with-debug-info[data is nul]");
                            return;
                        }
                        int frameSize = frameWidth * frameHeight;
                        // Keeps only a quarter of the luma when progressValue exceeds 1% of the
                        // pixel count, e.g. above 3072 for 640x480.
                        boolean unShrinking = progressValue > frameWidth * frameHeight * .01f;
                        long st = System.currentTimeMillis();

                        // frameDataResized is read as rows of frameWidth/4 bytes and pasted over
                        // the top frameHeight/4 rows from column 3*frameWidth/4-1. Example
                        // 640x480: 120 rows of 160 bytes starting at column 479.
                        if (debugMode) {
                            // draws the quarter-size frame into the full frame
                            int frameDataFullStep = frameWidth / 4;
                            for (int i = 0, offsetFrameFull = 0, offsetFrameResized = 0; i < frameHeight / 4; i++) {
                                System.arraycopy(frameDataResized, offsetFrameResized, frameDataFull, offsetFrameFull + 3 * frameDataFullStep - 1, frameDataFullStep);
                                offsetFrameFull += frameWidth;
                                offsetFrameResized += frameDataFullStep;
                            }
                        }

                        // While setVideoMode or another frame's processFrame holds renderLock,
                        // this frame is dropped entirely instead of waiting.
                        if (!renderLock.isLocked()) {
                            byte[] data;
                            int width;
                            int height;

                            // Frames already no larger than the mode's pixel count are sent at
                            // camera size; only larger ones go through the RenderScript scaler.
                            if (frameSize > VideoModes.getPixelCount(videoMode)) {
                                width = VideoModes.getWidth(videoMode);
                                height = VideoModes.getHeight(videoMode);
                                data = resizeFrame(frameDataFull, frameWidth, frameHeight, width, height);
                            } else {
                                data = frameDataFull;
                                height = frameHeight;
                                width = frameWidth;
                            }

                            // On a failed resize the unscaled frame and its own size are kept, so
                            // the sizes always describe the data being sent.
                            if (data == null)
                                Clog.d(TAG, "omit-frame-resize[frame-data is null, possible error]");
                            else {
                                frameDataFull = data;
                                frameHeight = height;
                                frameWidth = width;
                            }

                            boolean isCameraBW = VideoModes.isBlackAndWhite(videoMode);


                            // The baby-block channel takes priority; the network packet path is
                            // used only when that channel is unavailable.
                            FrameSink frameSink = getBabyMessageChannel();
                            if (frameSink != null) {
                                frameSink.push(new FrameData(frameDataFull, frameWidth, frameHeight));
                            } else {
                                Packet packet = buildPacket(frameDataFull, frameWidth, frameHeight, unShrinking, isCameraBW);
                                motionSender.onResult(packet);
                            }
                            Clog.va(TAG, "append-data-and-send-with-debug-info[", System.currentTimeMillis() - st, "ms, shrinkFrame: ", unShrinking, ", debugMode: ", debugMode, "]");
                        }
                    }
                };
                app.addServiceListener(EyesService.class, new Callbacks.ServiceListener() {
                    @Override
                    public void onService(LocalService service) {
                        EyesService eyes = (EyesService) service;

                        Clog.d(TAG, "start-motion-detection...");
                        eyes.setSumThreshold(prevSum);
                        eyes.setDiffThreshold(delta);
                        eyes.startMotionDetection(cameraId, callback, frameListener);
                    }
                });
            }
        });
    }

    @Override
    protected final void onStarted() throws Throwable {
        // Non-zero saved sensitivity also enqueues an EyesService update, which runs before the
        // detection task queued below.
        setSensitivity(app.loadInt("$motion-detector-sensitivity-delta$", 0));
        int numberOfCameras = Camera.getNumberOfCameras();

        // With no cameras nothing starts; with one, camera 0 is used; otherwise the saved id is
        // used, falling back to 0 when it exceeds the camera count.
        if (numberOfCameras > 0) {
            if (numberOfCameras < 2) {
                startDetection(0, prevSumThreshold, deltaThreshold);
            } else {
                int cameraId = app.loadInt("$camera-for-motion-detection$", 0);
                if (cameraId >= numberOfCameras)
                    cameraId = 0;
                startDetection(cameraId, prevSumThreshold, deltaThreshold);
            }
        }
    }

    @Override
    protected final void onStopped() throws Throwable {

        // Each step is independent: an absent service or sender is skipped, and a RenderScript
        // failure is caught so that recording is still stopped.
        EyesService eyes = app.getService(EyesService.class);
        if (eyes != null)
            eyes.stopMotionDetectionForAll();

        if (motionSender != null)
            motionSender.stop();

        try {
            if (renderScript != null) {
                releaseRenderScript();
                renderScript = null;
            }
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
            AnalyticsTracker.getInstance(app).trackException(TAG, t);
        }

        stopRecording();
    }

    /**
     * Destroys in dependency order: finish drains queued kernel work, then the script and
     * allocations go, and the context goes last. The labelled break leaves the try when nothing
     * was created, and the finally still releases the lock. Fields other than renderScript keep
     * their references.
     */
    private void releaseRenderScript() throws InterruptedException {
        renderLock.lockInterruptibly();
        release:
        try {
            if (renderScript == null)
                break release;
            renderScript.finish();
            if (motionScript != null)
                motionScript.destroy();
            if (inputAllocation != null)
                inputAllocation.destroy();
            if (outputAllocation != null)
                outputAllocation.destroy();
            if (pointAllocation != null)
                pointAllocation.destroy();
            if (indexAllocation != null)
                indexAllocation.destroy();
            renderScript.destroy();
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        } finally {
            renderLock.unlock();
        }
    }

    // Picks the source indexes kept when scaling srcSize down to dstSize
    private static int[] buildIndexTable(int srcSize, int dstSize) {
        // Returns dstSize source indexes in ascending order; a dstSize of 0 returns an empty
        // array.
        int[] result = new int[dstSize];


        int loss = srcSize - dstSize;


        // Kept indexes must fill exactly dstSize slots. A loss of 160 or 120 drops every fourth
        // index (640 to 480, 480 to 360), and a loss of 320 or 240 keeps even indexes (640 to 320,
        // 480 to 240). Any other pair takes for each slot the source index at its place, rounded
        // down.
        if (srcSize != 640 && srcSize != 480 || loss * 4 != srcSize && loss * 2 != srcSize)
            loss = 0;
        switch (loss) {
            case 160:
            case 120:
                // Drops 0, 4, 8, …, so 640 to 480 starts 1, 2, 3, 5, 6, 7 and fills exactly 480
                // slots.
                for (int srcIndex = 0, resultPosition = 0; srcIndex < srcSize; srcIndex++) {
                    if (srcIndex % 4 == 0)
                        continue;
                    result[resultPosition++] = srcIndex;
                }
                break;
            case 320:
            case 240:
                for (int srcIndex = 0, resultPosition = 0; srcIndex < srcSize; srcIndex++) {
                    if (srcIndex % 2 != 0)
                        continue;
                    result[resultPosition++] = srcIndex;
                }
                break;
            default:
                for (int resultPosition = 0; resultPosition < dstSize; resultPosition++) {
                    // Example 1280 to 320: slot k gets k*1280/320 = 4k, so 0, 4, 8, …, 1276.
                    result[resultPosition] = resultPosition * srcSize / dstSize;
                }
                break;
        }

        return result;
    }

    @Override
    public final String getThreadName() {
        return "video-data-processor";
    }

    /**
     * Holds the four sizes the current scaling objects were built for; processFrame compares each
     * incoming frame with it to decide on a rebuild.
     */
    private final class FrameFormat {
        private final int srcWidth;
        private final int srcHeight;
        private final int dstWidth;
        private final int dstHeight;

        FrameFormat(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.dstWidth = dstWidth;
            this.dstHeight = dstHeight;
        }

        /**
         * True only when all four sizes are equal, so a change in any one forces a rebuild.
         */
        public final boolean matches(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
            return this.srcWidth == srcWidth && this.srcHeight == srcHeight &&
                    this.dstWidth == dstWidth && this.dstHeight == dstHeight;
        }
    }
}

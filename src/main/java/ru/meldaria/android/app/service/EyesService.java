/*
 * Runs camera motion detection as an Android foreground service. Each camera index maps to a
 * lazily created CameraWrapper, which guards its Camera under a fair lock. One looper thread
 * (ViewThread) runs the open, preview and release work that startMotionDetection, releaseCamera
 * and switchCamera post to it. After prepareCameraView picks a surface and a preview size,
 * configureMotionCallback installs a preview callback that samples the luminance of each NV21
 * frame on a 4-pixel grid and compares it with four older samples. It passes frames to a
 * FrameListener and reports MOTION to a ScaleListener when the normalized sum jumps past
 * sumThreshold or diffThreshold.
 */
package ru.meldaria.android.app.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.bm.R;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.motion.ScaleListener;
import ru.meldaria.android.app.upnp.FrameListener;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

/**
 * Detects motion through the device cameras and reports it to a listener.
 */
@SuppressWarnings("deprecation")
public class EyesService extends ThreadPoolService implements LocalService {

    /**
     * Log tag shared by the service and both nested classes.
     */
    static final String TAG = FormatUtils.logTag(EyesService.class);

    /**
     * How long, in milliseconds (5000), a post to the view thread waits per attempt for its
     * Handler to exist.
     */
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Minimum spacing between processed preview frames: 1000 / 25 = 40 ms, enforced by sleeping
     * inside onPreviewFrame.
     */
    static final long FRAME_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1) / 25;

    /**
     * Wraps one Camera index. Every accessor that touches camera state takes the wrapper's fair
     * lock and logs any Throwable instead of rethrowing it. Only open() sets camera and
     * openFailed. Only reconnect() sets connected, and only release() clears it.
     */
    private static final class CameraWrapper {

        /**
         * The owner is overwritten by every obtainCamera call, so it tracks the service instance
         * that last asked for this camera.
         */
        private CameraWrapper(EyesService owner, int cameraId) {
            this.owner = owner;
            this.cameraId = cameraId;
            this.lock = new ReentrantLock(true);
        }

        /**
         * The holder is kept so applyParameters can attach it again after a preview restart. A
         * null or invalid surface is only logged and is still handed to the camera. A null holder
         * throws inside the try and is only logged.
         */
        public final void setPreviewDisplay(SurfaceHolder surfaceHolder) {
            lock.lock();
            try {
                this.surfaceHolder = surfaceHolder;
                final Surface surface = surfaceHolder.getSurface();
                if (surface != null && !surface.isValid()) {
                    Clog.w(TAG,
                            "invalid-surface-for-preview-display");
                }
                if (surface == null) {
                    Clog.w(TAG,
                            "null-surface-for-preview-display");
                }
                this.camera.setPreviewDisplay(surfaceHolder);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns true only when this call actually started the preview. It returns false when the
         * camera is not connected, when it is already previewing, or when startPreview threw.
         * previewing is set only after startPreview returns, so a failed start leaves it false.
         */
        public final boolean startPreview() {
            lock.lock();
            try {
                if (!connected) {
                    Clog.w(TAG,
                            "can-not-start-preview-for-camera[id:" + cameraId + ", not-connected]");
                    return false;
                }
                if (!previewing) {
                    camera.startPreview();
                    previewing = true;
                    Clog.d(TAG, "preview-started");
                    return true;
                }
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
            return false;
        }

        /**
         * Opens the Camera but does not mark it connected; callers such as prepareCameraView
         * follow with reconnect(). A failure to read CameraInfo is tolerated. A failing
         * Camera.open sets openFailed, which isCameraReady checks, and leaves the camera field as
         * it was.
         */
        public final void open() {
            lock.lock();
            try {
                if (connected) {
                    return;
                }
                Clog.da(TAG, "Free memory: ",
                        Runtime.getRuntime().freeMemory(),
                        " bytes");
                try {
                    cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                } catch (Throwable e) {
                    Clog.wtf(TAG, e);
                }
                camera = Camera.open(cameraId);
                openFailed = false;
                Clog.da(TAG, "camera[", cameraId,
                        "]-open");
            } catch (Throwable e) {
                Clog.da(TAG, "camera[", cameraId,
                        "]-fail");
                Clog.wtf(TAG, e);
                openFailed = true;
            } finally {
                lock.unlock();
            }

        }

        /**
         * Sets connected only when reconnect on an existing Camera succeeds, so open() followed by
         * reconnect() is the required order before any parameter or preview call passes the
         * connected checks.
         */
        public final boolean reconnect() {
            lock.lock();
            try {
                if (camera == null) {
                    return false;
                }
                camera.reconnect();
                this.connected = true;
                return true;
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
                return false;
            } finally {
                lock.unlock();
            }
        }

        /**
         * The first call fetches Parameters from the camera and caches them, and later calls
         * return that same object. A caller can therefore edit the result in place and push it
         * with reapplyParameters, as prepareCameraView does. It returns null when the camera is
         * not connected or the fetch throws.
         */
        public final Camera.Parameters getParameters() {
            lock.lock();
            try {
                if (!connected) {
                    Clog.wa(TAG,
                            "can-not-get-parameters-for-camera[id:", cameraId, ", not-connected]");
                    return null;
                }
                if (parameters != null) {
                    return parameters;
                }
                parameters = camera.getParameters();
                return parameters;
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
            return null;
        }

        /**
         * Replaces the cached Parameters and applies them. The call is ignored, with a log entry,
         * while the camera is not connected.
         */
        public final void setParameters(Camera.Parameters parameters) {
            lock.lock();
            try {
                if (!connected) {
                    Clog.wa(TAG,
                            "can-not-set-parameters-for-camera[id:", cameraId, ", not-connected]");
                    return;
                }
                this.parameters = parameters;
                applyParameters(parameters);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Applies the cached Parameters object again, so that in-place edits made after
         * getParameters take effect.
         */
        public final void reapplyParameters() {
            lock.lock();
            try {
                if (!connected) {
                    Clog.wa(TAG,
                            "can-not-set-parameters-for-camera[id:", cameraId, ", not-connected]");
                    return;
                }
                applyParameters(parameters);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Called with the wrapper lock already held. When no preview runs, the parameters are set
         * directly and the method returns true. Otherwise the preview is stopped, the parameters
         * are set, the stored preview callback and holder are attached again, and the preview
         * restarts, returning false. previewing stays true throughout. A failure in stopPreview or
         * setParameters is logged and the restart still runs.
         */
        private boolean applyParameters(Camera.Parameters parameters) throws IOException {
            if (!previewing) {
                camera.setParameters(parameters);
                return true;
            }

            try {
                camera.stopPreview();
                camera.setParameters(parameters);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            }

            if (previewCallback != null){
                camera.setPreviewCallback(previewCallback);
            }

            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }

            camera.startPreview();
            return false;
        }

        /**
         * connected is also volatile, so this locked read agrees with the unlocked reads in
         * waitWhileConnected and isCameraReady.
         */
        public final boolean isConnected() {
            lock.lock();
            try {
                return connected;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Does nothing unless connected. It stops optional camera features and ignores their
         * failures, detaches the surface callback so later surface events no longer restart the
         * preview, and drops the view and holder so findSurfaceView resolves them again. Then it
         * stops the preview and releases the Camera. previewing is cleared in finally, even after
         * a failure.
         */
        public final void release() {
            lock.lock();
            try {
                if (!connected) {
                    return;
                }
                // Face detection exists only from API level 14, so the call is guarded by SDK
                // version.
                if (Build.VERSION.SDK_INT >= 14) {
                    try {
                        camera.stopFaceDetection();
                    } catch (Throwable e) {
                    }
                }
                try {
                    camera.stopSmoothZoom();
                } catch (Throwable e) {
                }
                try {
                    camera.cancelAutoFocus();
                } catch (Throwable e) {
                }
                try {
                    // Clearing surfaceView here makes the next findSurfaceView look the view up
                    // again from the current activity.
                    if (null != surfaceHolder) {
                        surfaceHolder.removeCallback(surfaceCallback);
                        surfaceView = null;
                        surfaceHolder = null;
                        System.gc();
                    }
                } catch (Throwable e) {
                    Clog.wtf(TAG, e);
                }
                try {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                } catch (Throwable e) {
                    Clog.wtf(TAG, e);
                }
                camera.release();
                connected = false;
                // The 500 ms pause runs with the lock still held, so a following open() on this
                // wrapper waits at least that long after the release.
                Thread.sleep(500);
                Clog.da(TAG, "camera[", cameraId,
                        "]-released");
            } catch (Throwable e) {
                Clog.da(TAG,
                        "throw-from-release[", cameraId, "]");
                Clog.wtf(TAG, e);
            } finally {
                previewing = false;
                lock.unlock();
            }
        }

        /**
         * Stops only a running preview and clears previewing. The camera and its callback stay in
         * place, and connected is unchanged.
         */
        public final void stopPreview() {
            lock.lock();
            try {
                if (!previewing) {
                    return;
                }
                camera.stopPreview();
                previewing = false;
                Clog.d(TAG, "preview-stopped");
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * The callback is stored so applyParameters can install it again after it restarts the
         * preview.
         */
        public final void setPreviewCallback(Camera.PreviewCallback callback) {
            lock.lock();
            try {
                this.previewCallback = callback;
                camera.setPreviewCallback(callback);
            } catch (Throwable e) {
                Clog.wtf(TAG, e);
            } finally {
                lock.unlock();
            }
        }

        public final boolean isPreviewing() {
            this.lock.lock();
            try {
                return previewing;
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * The comparison is by identity. configureMotionCallback reuses the existing callback only
         * when both the sender and the detector are the very same objects.
         */
        public final boolean isSameSender(FrameListener sender) {
            lock.lock();
            try {
                return this.sender == sender;
            } finally {
                lock.unlock();
            }
        }

        public final boolean isSameDetector(ScaleListener scaleDetector) {
            lock.lock();
            try {
                return this.detector == scaleDetector;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns the motion callback built by configure, not the previewCallback currently
         * installed on the camera.
         */
        public final Camera.PreviewCallback getPreviewCallback() {
            lock.lock();
            try {
                return this.motionCallback;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Stores the callback and its listeners as one unit under the lock. lastDetector keeps the
         * most recent non-null detector, so switchCamera can hand it to the next camera even after
         * a later configure passes null.
         */
        public final void configure(Camera.PreviewCallback cb, ScaleListener detector,
                FrameListener sender) {
            lock.lock();
            try {
                this.motionCallback = cb;
                this.detector = detector;
                this.sender = sender;
                if (detector != null) {
                    this.lastDetector = detector;
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Volatile so polling reads without the lock, in waitWhileConnected and isCameraReady, see
         * release() clearing it.
         */
        private volatile boolean connected;

        /**
         * Detector paired with motionCallback; it may be null.
         */
        private ScaleListener detector;

        /**
         * The last non-null detector ever configured; switchCamera reuses it.
         */
        private ScaleListener lastDetector;

        /**
         * Frame receiver paired with motionCallback; startMotionDetectionOn reuses it.
         */
        private FrameListener sender;

        private Camera camera;

        private Camera.CameraInfo cameraInfo;

        /**
         * The callback built by configureMotionCallback, kept for reuse.
         */
        private Camera.PreviewCallback motionCallback;

        /**
         * The callback currently installed on the camera, reinstalled by applyParameters.
         */
        private Camera.PreviewCallback previewCallback;

        private SurfaceView surfaceView;

        private SurfaceHolder surfaceHolder;

        private SurfaceHolder.Callback surfaceCallback;

        /**
         * Marks the camera chosen for detection. It is written under the lock, but
         * getActiveCameraId and stopMotionDetectionForAll read it without the lock.
         */
        public boolean active;

        private volatile boolean previewing;

        final ReentrantLock lock;

        private final int cameraId;

        /**
         * Cached by getParameters and shared with callers, so their edits reach the camera through
         * reapplyParameters.
         */
        private Camera.Parameters parameters;

        /**
         * Set when the last Camera.open threw; isCameraReady then reports false.
         */
        private boolean openFailed;

        private EyesService owner;

        /**
         * Acts as a "started" marker: isCameraStopped treats a null timer as a stopped camera.
         * restartTimer sets it, and cancelTimer clears it. Unlike most accessors, the timer
         * methods do not take the lock.
         */
        private Timer timer;

        public final int getCameraId() {
            lock.lock();
            try {
                return cameraId;
            } finally {
                lock.unlock();
            }
        }

        public final FrameListener getSender() {
            lock.lock();
            try {
                return sender;
            } finally {
                lock.unlock();
            }
        }

        public final Timer getTimer() {
            return timer;
        }

        /**
         * Cancels any previous timer before creating a new one, so the wrapper holds at most one
         * live Timer thread at a time.
         */
        public final Timer restartTimer() {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer("eyes-service-timer");
            return timer;
        }

        public final void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public final SurfaceView getSurfaceView() {
            lock.lock();
            try {
                return surfaceView;
            } finally {
                lock.unlock();
            }
        }

        public final void setSurfaceCallback(SurfaceHolder.Callback surfaceCallback) {
            lock.lock();
            try {
                this.surfaceCallback = surfaceCallback;
            } finally {
                lock.unlock();
            }
        }

        public final void setActive(boolean active) {
            lock.lock();
            try {
                this.active = active;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Polls every 100 ms, without the lock, until release() clears connected or the deadline
         * passes. For 15000 ms that is at most about 150 checks. An interrupt ends the wait early
         * and is only logged.
         */
        public final void waitWhileConnected(long timeMs) {
            try {
                long till = System.currentTimeMillis() + timeMs;
                while (connected && till > System.currentTimeMillis()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Clog.i(TAG, e);
            }
        }
    }

    /**
     * Owns one Looper thread that runs posted Runnables. Posters block on handlerReady until run()
     * has created the Handler. The thread object is stored in the service's detectionThread field,
     * so the service's isStarted and stop act on this same thread.
     */
    private final class ViewThread implements Runnable, Thread.UncaughtExceptionHandler, LocalService {

        /**
         * handlerReady is signalled by run() once the Handler exists.
         */
        private ViewThread() {
            this.lock = new ReentrantLock(false);
            this.handlerReady = lock.newCondition();
        }

        /**
         * Creates the Handler under the lock and signals waiting posters. The looper field is
         * assigned before the unlock, so a woken poster sees both. Looper.loop() runs after the
         * unlock because it only returns on quit, and holding the lock there would block every
         * post forever.
         */
        @Override
        public void run() {
            this.lock.lock();
            try {
                Looper.prepare();
                this.handler = new Handler() {

                    @Override
                    public void handleMessage(Message message) {
                        // Posted Runnables run as message callbacks before handleMessage is
                        // reached, so this only recycles plain messages.
                        message.recycle();
                    }
                };
                this.handlerReady.signal();
                looper = Looper.myLooper();
            } finally {
                this.lock.unlock();
            }
            Looper.loop();
        }

        /**
         * Returns false when the thread is already alive, so repeated startMotionDetection calls
         * reuse the running looper. Otherwise a fresh thread is started, and it builds a new
         * Handler.
         */
        @Override
        public boolean start() {
            this.lock.lock();
            try {
                if (detectionThread != null && detectionThread.isAlive()) {
                    return false;
                }

                Clog.d(TAG,
                        "start-eyes-service[view-viewThread]");
                detectionThread = new Thread(this, "eyes-service[view-viewThread]");
                detectionThread.setUncaughtExceptionHandler(this);
                detectionThread.start();
                return true;
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * Quits the looper and interrupts the thread. Nulling handler makes later posts wait for a
         * new thread's Handler.
         */
        @Override
        public boolean stop() {
            lock.lock();
            try {
                if (detectionThread != null && detectionThread.isAlive()) {
                    Clog.d(TAG,
                            "stop-eyes-service[view-viewThread]");
                    try {
                        looper.quit();
                    } catch (Throwable e) {
                        Clog.wtf(TAG, e);
                    }
                    detectionThread.interrupt();
                    this.handler = null;
                    return true;
                }
            } finally {
                lock.unlock();
            }
            return false;
        }

        @Override
        public boolean isStarted() {
            lock.lock();
            try {
                return detectionThread != null && detectionThread.isAlive();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Clog.wtf(TAG, ex);
        }

        /**
         * Waits in slices of timeToWait while the handler is missing, the caller is not
         * interrupted, and the thread is alive. If the handler is still missing after that, it
         * logs and returns without posting. The caller gets no signal either way.
         */
        public final void post(Runnable runnable, long timeToWait)
                throws InterruptedException {
            this.lock.lock();
            try {
                if (!isStarted()) {
                    Clog.w(TAG,
                            "can-not-post[view-service-viewThread-not-started]");
                    return;
                }

                while (this.handler == null && !Thread.currentThread().isInterrupted()
                        && isStarted()) {
                    handlerReady.await(timeToWait, TimeUnit.MILLISECONDS);
                }

                if (this.handler == null) {
                    Clog.w(TAG,
                            "can-not-post[handler-is-null]");
                    return;
                }
                this.handler.post(runnable);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Unlike post, the wait loop does not recheck isStarted. It continues until the Handler
         * appears or the caller is interrupted, and then schedules the Runnable after delay
         * milliseconds.
         */
        public final void postDelayed(Runnable runnable, long delay, long timeToWait)
                throws InterruptedException {
            this.lock.lock();
            try {
                if (!isStarted()) {
                    Clog.w(TAG,
                            "can-not-post-delayed[view-service-viewThread-not-started]");
                    return;
                }

                while (this.handler == null && !Thread.currentThread().isInterrupted()) {
                    handlerReady.await(timeToWait, TimeUnit.MILLISECONDS);
                }

                if (this.handler == null) {
                    Clog.w(TAG,
                            "can-not-post-delayed[handler-is-null]");
                    return;
                }
                this.handler.postDelayed(runnable, delay);
            } finally {
                lock.unlock();
            }
        }

        private final ReentrantLock lock;

        private final Condition handlerReady;

        /**
         * Volatile and read by posters under the lock. It is null before run() creates it and
         * after stop().
         */
        public volatile Handler handler;

        private volatile Looper looper;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Locked on the class so two instances cannot both register. A recreated service takes the
     * first instance's camera map, lock and view thread, so wrappers and the looper survive the
     * recreation. The registered instance stays the first one.
     */
    @Override
    public void onCreate() {
        synchronized (EyesService.class) {
            EyesService previous = ((MeldariaApplication) getApplicationContext()).getService(EyesService.class);
            if (previous != null) {
                Clog.w(TAG, "already-initialized");
                this.cameras = previous.cameras;
                this.lock = previous.lock;
                this.viewThread = previous.viewThread;
            } else {
                this.lock = new ReentrantLock(true);
                // The map gets a null entry for every camera index, so cameras.size() equals the
                // camera count. switchCamera relies on that, and the entry loops visit each index.
                this.cameras = new HashMap<Integer, CameraWrapper>(
                        Camera.getNumberOfCameras());
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    this.cameras.put(i, null);
                }
                this.viewThread = new ViewThread();
                ((MeldariaApplication) getApplicationContext()).setService(EyesService.class,
                        this);
            }
        }
    }

    /**
     * Creates the wrapper lazily under the service lock and replaces its owner on every call. It
     * never returns null.
     */
    protected final CameraWrapper obtainCamera(EyesService owner, int cameraId) {
        this.lock.lock();
        try {
            CameraWrapper cameraWrapper = this.cameras.get(cameraId);
            if (cameraWrapper == null) {
                cameraWrapper = new CameraWrapper(owner, cameraId);
                this.cameras.put(cameraId, cameraWrapper);
            }
            cameraWrapper.owner = owner;
            return cameraWrapper;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Reads the map without the lock. A camera with no wrapper, or with no timer set by
     * startMotionDetection, counts as stopped.
     */
    private boolean isCameraStopped(int cameraId) {
        CameraWrapper cameraWrapper = this.cameras.get(cameraId);
        return cameraWrapper == null ? true : cameraWrapper.getTimer() == null;
    }

    /**
     * Only cameras started through startMotionDetection, which sets a timer, are released here.
     * The timer is cancelled first so isCameraStopped reports stopped.
     */
    protected final void stopCamera(int cameraId) {
        if (!isCameraStopped(cameraId)) {
            CameraWrapper cameraWrapper = this.obtainCamera(this, cameraId);
            cameraWrapper.cancelTimer();
            cameraWrapper.release();
        }
    }

    /**
     * A previewing camera keeps its current view. Otherwise the camera is released if connected,
     * then opened and reconnected. The preview size is lowered when it is at least 640x480, and
     * the cached Parameters object is edited in place and pushed with reapplyParameters. It
     * returns null when reconnect fails or no view is found.
     */
    protected final SurfaceView prepareCameraView(int cameraId) {
        SurfaceView surfaceView = null;

        CameraWrapper cameraWrapper = obtainCamera(this, cameraId);

        if (cameraWrapper == null) {
            Clog.w(TAG, "can-not-prepare-cam[camera-wrapper is null]");
            return surfaceView;
        }

        if (cameraWrapper.isPreviewing()) {
            surfaceView = cameraWrapper.getSurfaceView();
        } else {
            if (cameraWrapper.isConnected()) {
                cameraWrapper.release();
            }
            cameraWrapper.open();
            if (cameraWrapper.reconnect()) {
                surfaceView = findSurfaceView(cameraId);
                if (surfaceView != null) {
                    Camera.Parameters params = cameraWrapper.getParameters();
                    Camera.Size size = params.getPreviewSize();
                    if (size != null) {
                        // The comparison is strict, so a current size of exactly 640x480 (307200)
                        // also goes through the search, which picks 640x480 or the largest smaller
                        // size.
                        if (size.height * size.width < MAX_PROCESSED_PREVIEW_SIZE) {
                            Clog.ia(TAG,
                                    "Preview size [", size.width, "x",
                                    size.height, "] already set");
                        } else {
                            // pick the largest supported size not above 640x480
                            Camera.Size selectedSize = null;
                            // Example with supported sizes 1280x720, 640x480 and 320x240. 921600
                            // exceeds the limit and is skipped; 307200 fits, so oldS becomes
                            // 307200; 76800 is not larger than oldS. The result is 640x480.
                            int oldS = 0;
                            List<Camera.Size> list = params.getSupportedPreviewSizes();
                            for (Camera.Size size1 : list) {
                                int newS = size1.height * size1.width;
                                if (oldS < newS && newS <= MAX_PROCESSED_PREVIEW_SIZE) {
                                    oldS = newS;
                                } else {
                                    // When a size does not win, the loop variable is reset to the
                                    // current best, so the assignment below keeps the best so far.
                                    size1 = selectedSize;
                                }
                                selectedSize = size1;
                            }
                            if (selectedSize == null) {
                                Clog.w(TAG, "Preview size less than 640x480 not supported!");
                            } else {
                                params.setPreviewSize(selectedSize.width, selectedSize.height);
                            }
                        }
                    }
                    if (params != null) {
                        // Pushes the in-place change to the cached Parameters, which restarts the
                        // preview only if one is running.
                        cameraWrapper.reapplyParameters();
                    }
                }
            }
        }
        return surfaceView;
    }

    @Override
    public boolean start() {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setOngoing(true);
            builder.setSound(null);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(getString(R.string.application_title));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    MainActivity.class), 0);
            builder.setContentIntent(pendingIntent);
            startForeground(1234, builder.getNotification());
        } catch (Throwable e) {
            Clog.wtf(TAG, e);
        }
        return true;
    }

    @Override
    public boolean stop() {
        try {
            stopForeground(true);
            final Thread t = detectionThread;
            if (t != null) {
                t.interrupt();
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1234);
        } catch (Throwable e) {
            Clog.wtf(TAG, e);
        }
        for (Map.Entry<Integer, CameraWrapper> entry : this.cameras.entrySet()) {
            if (!isCameraStopped(entry.getKey())) {
                CameraWrapper c = entry.getValue();
                c.cancelTimer();
                c.release();
            }
        }
        viewThread.stop();
        return true;
    }

    @Override
    public boolean isStarted() {
        // Reflects the looper thread started by ViewThread.start.
        return detectionThread != null && detectionThread.isAlive();
    }

    public final class LocalBinder extends Binder {
    }

    @Override
    protected void finalize() throws Throwable {
        releaseAllCameras();
        super.finalize();
    }

    /**
     * Unlike stop(), this leaves timers untouched and does not check active. release() itself
     * returns at once for cameras that are not connected.
     */
    public final void releaseAllCameras() {
        for (Map.Entry<Integer, CameraWrapper> entry : this.cameras.entrySet()) {
            CameraWrapper cameraWrapper = entry.getValue();
            if (cameraWrapper != null) {
                cameraWrapper.release();
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseAllCameras();
        super.onDestroy();
    }

    /**
     * A cached view is returned as is. With no current activity, an off-screen SurfaceView is
     * built on the application context. Otherwise camera 0 uses the back-camera view, and any
     * other id uses the front-camera view. The view's holder is stored on the wrapper for later
     * preview calls.
     */
    private SurfaceView findSurfaceView(int cameraId) {
        this.lock.lock();
        try {
            CameraWrapper cameraWrapper = obtainCamera(this, cameraId);
            if (cameraWrapper.surfaceView != null) {
                return cameraWrapper.surfaceView;
            }

            final Activity activity = ((MeldariaApplication) getApplicationContext()).getCurrentActivity();
            if (activity == null) {
                cameraWrapper.surfaceView = new SurfaceView(getApplicationContext());
            } else if (cameraId == 0) {
                cameraWrapper.surfaceView = activity.findViewById(R.id.main_header_fragment_$back_cam$_surface_view);
            } else {
                cameraWrapper.surfaceView = activity.findViewById(R.id.main_header_fragment_$front_cam$_surface_view);
            }

            cameraWrapper.surfaceHolder = cameraWrapper.surfaceView.getHolder();
            // Push buffers is the holder type camera previews used on older platform versions;
            // newer versions ignore it.
            cameraWrapper.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            return cameraWrapper.surfaceView;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Works on camera 0 only, whichever camera is active.
     */
    public final Camera.Parameters getParameters() {
        CameraWrapper cameraWrapper = obtainCamera(this, 0);
        return cameraWrapper.getParameters();
    }

    /**
     * Works on camera 0 only, and is ignored while that camera is not connected.
     */
    public final void setParameters(Camera.Parameters params) {
        CameraWrapper cameraWrapper = obtainCamera(this, 0);
        try {
            cameraWrapper.setParameters(params);
        } catch (Throwable e) {
            Clog.wtf(TAG, e);
        }
    }

    /**
     * Synchronized on the service instance, which is separate from the service lock. It stops any
     * running preview. It reuses the stored callback when the sender and detector are the same
     * objects, and otherwise builds a new one sized to the current preview. It then installs the
     * callback, shows the view, attaches the holder, starts the preview and clears switching.
     */
    private synchronized void configureMotionCallback(CameraWrapper cameraWrapper, final FrameListener sender, final ScaleListener scaleDetector) {
        if (cameraWrapper == null) {
            Clog.w(TAG, "can-not-motion-detection-and-send-video-stream[camera-wrapper is null]");
            return;
        }

        if (cameraWrapper.isPreviewing()) {
            cameraWrapper.stopPreview();
        }

        Camera.PreviewCallback cb = null;
        // check is it same last sender
        if (cameraWrapper.isSameSender(sender) && cameraWrapper.isSameDetector(scaleDetector)) {
            cb = cameraWrapper.getPreviewCallback();
        } else {
            Camera.Parameters params = cameraWrapper.getParameters();
            if (params == null) {
                cb = null;
            } else {
                final int imageFormat = params.getPreviewFormat();
                final Camera.Size size = params.getPreviewSize();
                // Scales sums to a 640x480 frame so thresholds do not depend on preview size. For
                // example, 320x240 gives 307200 / 76800 = 4.0.
                final float multiplier = (float) MAX_PROCESSED_PREVIEW_SIZE / (size.height * size.width);
                // One byte per 4x4 grid point. For 640x480 that is 160 * 120 = 19200. The sampling
                // loops below fill exactly this many entries when width and height are multiples
                // of four.
                final int length = size.width / 4 * (size.height / 4);
                // The mask and the five history buffers are allocated once per callback and reused
                // for every frame. frame4 is the newest sample and frame0 the oldest.
                final byte mask[] = new byte[length];
                final byte frame4[] = new byte[length];
                final byte frame3[] = new byte[length];
                final byte frame2[] = new byte[length];
                final byte frame1[] = new byte[length];
                final byte frame0[] = new byte[length];

                // For the first 3 s after this callback is built, frames only set the baseline sum
                // and never raise events.
                final long startTimeMs = System.currentTimeMillis();
                // Normalized sum of the previous processed frame.
                final AtomicInteger lastSum = new AtomicInteger(0);
                cameraWrapper.configure(new Camera.PreviewCallback() {
                    // Starts at 0, so early frames are never throttled. It is updated only after
                    // the warm-up period.
                    public long lastFrameTime;
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null) {
                            Clog.v(TAG, "can-not-preview-frame[data is null]");
                            return;
                        }
                        long diff = System.currentTimeMillis() - lastFrameTime;
                        // Throttles to FRAME_INTERVAL_MS by sleeping on the camera callback
                        // thread. For example, 15 ms after the last frame it sleeps 40 - 15 - 1 =
                        // 24 ms. An interrupt drops the frame.
                        if (diff < FRAME_INTERVAL_MS) {
                            try {
                                Thread.sleep(FRAME_INTERVAL_MS - diff - 1);
                            } catch (InterruptedException e) {
                                Clog.i(TAG, e);
                                return;
                            }
                        }
                        final long st = System.currentTimeMillis();
                        // When the application disables network activity, the whole service is
                        // stopped from inside the frame callback.
                        if (((MeldariaApplication) getApplicationContext()).isNetworkActivityDisabled()) {
                            stop();
                            return;
                        }
                        // Frames in any other format are ignored entirely; the sender is not
                        // called for them.
                        if (imageFormat == ImageFormat.NV21) {
                            int currentSum = 0;

                            // shift the history of sampled frames, frame0 is the oldest
                            System.arraycopy(frame1, 0, frame0, 0, length);
                            System.arraycopy(frame2, 0, frame1, 0, length);
                            System.arraycopy(frame3, 0, frame2, 0, length);
                            System.arraycopy(frame4, 0, frame3, 0, length);

                            int step = 4;
                            int index = 0;
                            int lastV = 0;
                            // In NV21 the first width*height bytes are luminance, so data[y *
                            // width + x] reads the brightness of pixel (x, y).
                            for (int y = 0; y < size.height; y = y + step) {
                                for (int x = 0; x < size.width; x = x + step) {
                                    byte dl = data[y * size.width + x];
                                    frame4[index] = dl;
                                    // 100 marks a motion sample, and it is also what each kept
                                    // sample adds to currentSum.
                                    int v = 100;

                                    // a sample counts as motion only if it differs enough from all four older frames
                                    int diff4 = Math.abs(frame4[index] & (255 - frame3[index]) & 0xff);
                                    // Each comparison keeps the bits set in the new sample but not
                                    // in the older one. With both below 128, new 0x60 and old 0x20
                                    // give 0x40 = 64, while the reverse gives 0. The thresholds
                                    // 25, 35, 45 and 55 grow with the age of the compared frame.
                                    if (diff4 < 25) {
                                        v = 0;
                                    } else {
                                        int diff3 = Math.abs(frame4[index] & (255 - frame2[index]) & 0xff);
                                        if (diff3 < 35) {
                                            v = 0;
                                        } else {
                                            int diff2 = Math.abs(frame4[index] & (255 - frame1[index]) & 0xff);
                                            if (diff2 < 45) {
                                                v = 0;
                                            } else {
                                                int diff1 = Math.abs(frame4[index] & (255 - frame0[index]) & 0xff);
                                                if (diff1 < 55) {
                                                    v = 0;
                                                }
                                            }
                                        }
                                    }

                                    // A sample is kept only when it matches the previous sample's
                                    // value, and lastV carries across row ends. Isolated flips are
                                    // therefore dropped: 0, 100, 100 counts only the second 100.
                                    // Mask entries that are not written keep their value from an
                                    // earlier frame.
                                    if (lastV == v) {
                                        mask[index] = (byte) v;
                                        currentSum = currentSum + v;
                                    }
                                    index++;
                                    lastV = v;

                                }
                            }

                            // For example, 40 kept samples at 320x240 give 4000 * 4.0 = 16000.
                            currentSum = Math.round(currentSum * multiplier);

                            final int diffSum = Math.abs(currentSum - lastSum.get());

                            final long t3 = System.currentTimeMillis();
                            // The sender receives every NV21 frame, even during warm-up. progress
                            // is diffSum / 100 * 4, so diffSum 500 gives 20.0. It stays 0 while
                            // the previous sum is zero.
                            if (sender != null) {
                                float progress = 0;
                                if (lastSum.get() > 0) {
                                    progress = (diffSum / 100.0f);
                                    progress = progress * 4;
                                }
                                sender.onFrame(data, mask, size.width, size.height, progress);
                            }

                            final long t4 = System.currentTimeMillis();
                            if ((System.currentTimeMillis() - startTimeMs) < TimeUnit.SECONDS.toMillis(3)) {
                                lastSum.set(currentSum);
                            } else {
                                // diffSum2 is the change relative to the previous sum, and it
                                // stays 0 when that sum is 0.
                                float diffSum2 = 0.0f;
                                if (lastSum.get() != 0) {
                                    diffSum2 = ((float) diffSum) / ((float) lastSum.get());
                                }

                                // && binds tighter than ||. For example, a previous sum of 4000
                                // and a current sum of 9000 give diffSum 5000 and a ratio of 1.25,
                                // which raises MOTION because 4000 > 3000. A jump above
                                // diffThreshold raises it at any ratio. Both cases need a positive
                                // previous sum.
                                if (lastSum.get() > 0 && (diffSum2 > 1.0f && lastSum.get() > sumThreshold ||
                                        diffSum > diffThreshold)) {
                                    if (scaleDetector != null) {
                                        Clog.da(TAG, "sum ", currentSum, ", prev-sum ", lastSum.get());
                                        // The detector receives the relative change, not the
                                        // absolute difference.
                                        scaleDetector.onScale(BabyEvent.MOTION, diffSum2);
                                    }
                                }
                                final long t5 = System.currentTimeMillis();
                                lastSum.set(currentSum);
                                final long t6 = System.currentTimeMillis();
                                Clog.va(TAG, "next-frame-preview[C: ", t3 - st, "ms, S: ", t4 - t3, "ms, A: ", t5 - t4,
                                        "ms, total-process: ", t6 - st, "ms] waiting-time: ", st - lastFrameTime, "ms");
                                // Set only after warm-up, which is why throttling starts only
                                // then.
                                lastFrameTime = System.currentTimeMillis();
                            }
                        }
                    }
                }, scaleDetector, sender);
                // Reads back the callback just stored by configure.
                cb = cameraWrapper.getPreviewCallback();
            }

        }

        if (cb == null) {
            Clog.w(TAG, "can-not-motion-detection-and-send-video-stream[preview-callback is null]");
            return;
        }
        cameraWrapper.setPreviewCallback(cb);
        cameraWrapper.surfaceView.setVisibility(View.VISIBLE);
        cameraWrapper.setPreviewDisplay(cameraWrapper.surfaceHolder);
        cameraWrapper.startPreview();
        // Clearing switching here lets switchCamera run again once the new preview has started.
        this.switching = false;
    }

    /**
     * Queues the release on the view thread. True only means the post returned without
     * interruption; post can also return silently without queueing, and the release may not have
     * run yet.
     */
    public final boolean releaseCamera(final int cameraId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int c = getActiveCameraId();
                if (c >= 0 && c != cameraId) {
                    // Releasing a camera other than the active one is only logged.
                    Clog.w(TAG, "camera-not-relevant?");
                }
                if (cameraId >= Camera.getNumberOfCameras()) {
                    Clog.wa(TAG,
                            "wrong-parameter[cam-id:", cameraId, "]");
                    return;
                }
                CameraWrapper cv = obtainCamera(EyesService.this, cameraId);
                AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                boolean stateStream = false;
                // The platform counts mute requests per caller, and each false call cancels at
                // most one earlier mute request of this app, so four calls undo up to four.
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, stateStream);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, stateStream);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, stateStream);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, stateStream);
                // active is cleared first so getActiveCameraId stops reporting this camera before
                // its release.
                cv.setActive(false);
                stopCamera(cameraId);
            }

        };
        try {
            this.viewThread.post(runnable, TIMEOUT_MS);
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
            return false;
        }
        return true;
    }

    public final boolean isCameraReady(int cameraId) {
        // True only when the last open succeeded and the camera is both connected and previewing.
        this.lock.lock();
        try {
            CameraWrapper cv = this.cameras.get(cameraId);
            return cv != null && !cv.openFailed && cv.connected && cv.previewing;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Reads active without the wrapper lock. Each release is queued on the view thread, not run
     * here.
     */
    public final void stopMotionDetectionForAll() {
        Clog.d(TAG, "stop-motion-detection-for-all-cameras");
        for (Map.Entry<Integer, CameraWrapper> entry : this.cameras.entrySet()) {
            CameraWrapper c = entry.getValue();
            if (c != null && c.active) {
                releaseCamera(c.getCameraId());
            }
        }
    }

    /**
     * Stores the chosen camera id, marks the wrapper as started (timer) and active, and ensures
     * the looper runs. The setup is then posted to it. Returns false only when a post is
     * interrupted.
     */
    public final boolean startMotionDetection(final int cameraId, final ScaleListener scaleListener, final FrameListener senderListener) {
        ((MeldariaApplication) getApplicationContext()).saveInt("$camera-for-motion-detection$", cameraId);

        final CameraWrapper cv = obtainCamera(this, cameraId);
        cv.restartTimer();
        cv.setActive(true);
        this.viewThread.start();
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Prepares the view, camera and preview size on the looper thread before any
                // surface callback can fire.
                System.gc();
                final SurfaceView surfaceView = prepareCameraView(cameraId);
                if (surfaceView == null) {
                    Clog.wtf(TAG, "surface-view-is-null");
                    return;
                }

                final SurfaceHolder surfaceHolder = surfaceView.getHolder();

                // Surface events start detection only while no preview runs, so repeated create or
                // change events do not rebuild a running preview.
                final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                        try {
                            // A callback failure is logged, so the surface event itself does not
                            // throw.
                            if (null == cv || !cv.isPreviewing()) {
                                configureMotionCallback(cv, senderListener, scaleListener);
                            }
                        } catch (Throwable e) {
                            Clog.wtf(TAG, e);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
                        // Stops any preview the wrapper still reports, then reruns the creation
                        // path.
                        if (null == cv || !cv.isPreviewing()) {
                            if (null != cv) {
                                cv.stopPreview();
                            }
                            surfaceCreated(surfaceHolder);
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                        surfaceHolder.removeCallback(this);
                    }
                };

                surfaceHolder.addCallback(surfaceCallback);
                // Stored so release() can detach exactly this callback from the holder.
                cv.setSurfaceCallback(surfaceCallback);

                Activity activity = ((MeldariaApplication) getApplicationContext()).getCurrentActivity();
                // With no activity the view is off-screen and may never report creation, so
                // detection is started directly.
                if (activity == null) {
                    surfaceCallback.surfaceCreated(surfaceHolder);
                } else {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            surfaceView.setVisibility(View.VISIBLE);
                            surfaceView.invalidate();
                        }
                    });
                    try {
                        // The view is shown on the UI thread, and 300 ms later the creation path
                        // runs on the looper. If the surface already exists and no event follows,
                        // this still starts detection; when a preview is already running it does
                        // nothing.
                        viewThread.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                surfaceCallback.surfaceCreated(surfaceHolder);
                            }
                        }, 300, TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        Clog.i(TAG, e);
                    }
                }
            }
        };
        try {
            viewThread.post(run, TIMEOUT_MS);
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
            return false;
        }
        try {
            // If the preview has not started within 2 s, this clears switching so a later
            // switchCamera is not blocked forever. TimerTask is used here only as a Runnable.
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    if (!cv.isPreviewing()) {
                        switching = false;
                    }
                }
            };

            viewThread.postDelayed(task, TimeUnit.SECONDS.toMillis(2), TIMEOUT_MS);
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
            this.switching = false;
            return false;
        }
        return true;
    }

    /**
     * Reuses the sender stored on that camera's wrapper, which is null when none has been
     * configured.
     */
    public final void startMotionDetectionOn(int cameraId, ScaleListener scaleDetector) {
        FrameListener senderListener = obtainCamera(this, cameraId).getSender();
        startMotionDetection(cameraId, scaleDetector, senderListener);
    }

    /**
     * Needs at least two map entries, one per camera. It releases the active camera, waits for it
     * to disconnect, and starts detection on the next id with the old camera's listeners. The
     * switching flag, guarded by the service lock, makes overlapping calls return at once.
     */
    public final void switchCamera() {
        try {

            int max = this.cameras.size();
            if (max < 2) {
                return;
            }

            this.lock.lock();
            try {
                if (switching) {
                    return;
                }

                switching = true;

                int activeCameraId = getActiveCameraId();
                if (activeCameraId >= 0) {
                    // Cycles through ids and wraps at the end: with two cameras, active 1 goes to
                    // 0.
                    int nextCameraId = activeCameraId + 1;
                    if (nextCameraId > this.cameras.size() - 1) {
                        nextCameraId = 0;
                    }
                    CameraWrapper cv = obtainCamera(EyesService.this, activeCameraId);
                    this.releaseCamera(activeCameraId);
                    Thread.yield();
                    // Waits up to 15 s for the release posted above to disconnect the camera,
                    // without the service lock, which that release takes.
                    this.lock.unlock();
                    try {
                        cv.waitWhileConnected(TimeUnit.SECONDS.toMillis(15));
                    } finally {
                        this.lock.lock();
                    }
                    // The old camera's last non-null detector and its sender carry over to the
                    // next camera. The wait above may end at the 15 s limit with the camera still
                    // connected.
                    this.startMotionDetection(nextCameraId, cv.lastDetector, cv.sender);
                } else {
                    // With no active camera there is nothing to switch, so the flag is reset at
                    // once.
                    switching = false;
                }
            } finally {
                this.lock.unlock();
            }
        } catch (Throwable e) {
            Clog.wtf(TAG, e);
        }
    }

    /**
     * Returns the id of the first active wrapper in map iteration order, or -1 when none is
     * active.
     */
    public final int getActiveCameraId() {
        int cameraId = -1;
        for (Map.Entry<Integer, CameraWrapper> entry : this.cameras.entrySet()) {
            CameraWrapper cv = entry.getValue();
            if (cv != null && cv.active) {
                cameraId = cv.cameraId;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Minimum absolute jump in the normalized sum that raises MOTION on its own.
     */
    public final void setDiffThreshold(int diffThreshold) {
        this.diffThreshold = diffThreshold;
    }

    /**
     * Minimum previous sum needed before a more-than-doubling of the sum counts as MOTION.
     */
    public final void setSumThreshold(int sumThreshold) {
        this.sumThreshold = sumThreshold;
    }

    /**
     * One entry per camera index, shared with a later service instance through onCreate.
     */
    private Map<Integer, CameraWrapper> cameras;

    /**
     * Holds the looper thread started by ViewThread.start.
     */
    private Thread detectionThread;

    /**
     * Each kept motion sample adds 100, so 3000 is about 30 samples at the 640x480 scale.
     */
    int sumThreshold = 3000;

    int diffThreshold = 15000;

    /**
     * True from switchCamera until the new preview starts, the 2 s check runs, or no active camera
     * is found.
     */
    private boolean switching;

    /**
     * 640 * 480 = 307200 pixels, the ceiling for the chosen preview size and the base for
     * normalizing sums.
     */
    private final static int MAX_PROCESSED_PREVIEW_SIZE = 640 * 480;

    float hsvBuffer[] = new float[3];

    private final IBinder binder = new LocalBinder();

    /**
     * Fair lock guarding the camera map and switchCamera; a later instance takes it over in
     * onCreate.
     */
    private ReentrantLock lock;

    private ViewThread viewThread;
}

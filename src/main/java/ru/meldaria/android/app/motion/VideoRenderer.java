/*
 * GL renderer that draws a main quad and an optional overlay quad from frames handed over by other
 * threads. Producers call setTask, which stores the task in a static slot under a static lock and
 * signals the condition. On the GL thread, onDrawFrame waits up to 500 ms when no new task has
 * arrived since the last draw, then applies any queued projection, clears, runs the task and draws
 * the layers. Because the slot, lock and condition are static, every renderer instance shares
 * them.
 */
package ru.meldaria.android.app.motion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

public class VideoRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = FormatUtils.logTag(VideoRenderer.class);

    /**
     * Non-fair lock, also returned by getLock; while another thread holds it, onDrawFrame blocks.
     */
    private static final ReentrantLock lock = new ReentrantLock(false);
    private static final Condition frameReady = lock.newCondition();

    /**
     * Compared by identity: when pendingTask is the same object as lastTask, nothing new has
     * arrived since the last draw.
     */
    private static volatile RenderTask pendingTask;
    private static volatile RenderTask lastTask;

    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] tempMatrix = new float[16];
    private float[] transformMatrix = new float[16];
    /**
     * Vertical half-extent of the frustum at the near plane; setZoom changes it, but it only takes
     * effect the next time a projection is computed.
     */
    private float zoom = 1;
    /**
     * A projection asked for on another thread; onDrawFrame applies it on the GL thread.
     */
    private final AtomicReference<Runnable> pendingProjection = new AtomicReference<Runnable>();

    private TextureQuad mainLayer;
    private TextureQuad overlayLayer;
    private Context context;

    private long frameTime;
    /**
     * Start from the display metrics and are replaced by the surface size in onSurfaceChanged.
     */
    private int screenHeight;
    private int screenWidth;

    public VideoRenderer(Context context, TextureQuad mainLayer, TextureQuad overlayLayer) {

        this.mainLayer = mainLayer;
        this.overlayLayer = overlayLayer;
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Only the newest task is kept, so a task not yet drawn is overwritten. If the caller is
     * interrupted while waiting for the lock, InterruptedException is thrown and the slot is left
     * unchanged.
     */
    public static void setTask(RenderTask task) throws InterruptedException {

        lock.lockInterruptibly();
        try {

            pendingTask = task;
            frameReady.signal();

        } finally {
            lock.unlock();
        }
    }

    public final TextureQuad getMainLayer() {
        return mainLayer;
    }


    /**
     * Holds the lock for the whole draw, so setTask callers block until the frame is finished.
     */
    @Override
    public void onDrawFrame(GL10 gl) {

            lock.lock();
            try {
                // await releases the lock while it waits, so setTask can run. After the 500 ms
                // timeout the same task runs again, which redraws the last frame; an interrupted
                // GL thread skips the wait.
                if (pendingTask == lastTask && !Thread.currentThread().isInterrupted()) {
                    frameReady.await(500, TimeUnit.MILLISECONDS);
                }
                RenderTask task = pendingTask;
                // A task whose isReady is false draws nothing and stays pending; because lastTask
                // is unchanged, the next call retries without waiting.
                if (task != null && task.isReady()) {
                    // getAndSet clears the queued projection so it is applied only once, and on
                    // the GL thread where the GLES20 calls are valid.
                    Runnable projection = pendingProjection.getAndSet(null);
                    if (projection != null) {
                        projection.run();
                    }
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    frameTime = System.currentTimeMillis();

                    task.run();

                    // The eye sits at z = -0.3 looking at the origin with the x axis as up; both
                    // layers use the product with the projection.
                    Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -0.3f, 0.0f, 0f, 0f, 0f, 1f, 0.0f);
                    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

                    mainLayer.draw(mvpMatrix);
                    if (overlayLayer != null) {
                        overlayLayer.draw(mvpMatrix);
                    }
                    // This is the same object as task, because setTask needs the lock held here.
                    lastTask = pendingTask;
                }
            } catch (InterruptedException ex) {
                Clog.i(TAG, ex);
            } finally {
                lock.unlock();
            }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        updateProjection(width, height, zoom);
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Calls GLES20, so it must run on the GL thread. The frustum spans ±width/height horizontally
     * and ±zoom vertically at the 0.1 near plane: 1080x1920 with zoom 1.3 gives x ±0.5625 and y
     * ±1.3, so a larger zoom shows more vertically.
     */
    private void updateProjection(int width, int height, float zoom) {
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -zoom, zoom, 0.1f, 100);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Clear and blend colours come from a colour resource scaled to 0..1. The application
        // context must be a MeldariaApplication for the placeholder lookup.
        Resources res = context.getResources();
        int resColor = res.getColor(R.color.first_screen_background);
        float r = Color.red(resColor) / 255f;
        float g = Color.green(resColor) / 255f;
        float b = Color.blue(resColor) / 255f;
        GLES20.glClearColor(r, g, b, 1f);
        GLES20.glBlendColor(r, g, b, 1f);
        Bitmap placeholder = ((MeldariaApplication) context.getApplicationContext()).getDrawableCache()
                .getNoVideoBitmap(context, R.string.no_video_stream);
        mainLayer.setup(placeholder);
        if (overlayLayer != null) {
            overlayLayer.setup(placeholder);
        }
    }

    /**
     * Returns the handle without reading the compile status; glGetShaderiv tells whether
     * compilation succeeded.
     */
    public static int compileShader(int type, String source) {
        int handle = GLES20.glCreateShader(type);

        GLES20.glShaderSource(handle, source);
        GLES20.glCompileShader(handle);

        return handle;
    }

    /**
     * Loops because GL can hold several error flags and each glGetError clears one. Every error is
     * logged with a stack trace, and nothing is thrown.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {

            Clog.wtf(TAG, op + ": glError " + error, new RuntimeException());
        }
    }

    /**
     * run executes on the GL thread inside the renderer lock; isReady decides whether that frame
     * is drawn at all.
     */
    public interface RenderTask extends Runnable {
        boolean isReady();
    }

    /**
     * Projects by the main layer's size, with zoom equal to the square of its aspect ratio. For
     * 480x640: 0.75, so zoom 0.5625. Applied with the next drawn frame.
     */
    public final void updateAlignment() {

        if (mainLayer == null) {
            Clog.w(TAG, "can-not-set-align-by-screen-width[square-a is null]");
        } else {
            // Sizes are read now, on the calling thread, not when the projection is applied.
            int portraitWidth = mainLayer.getWidth();
            int portraitHeight = mainLayer.getHeight();
            float portraitScale = (float) portraitWidth / portraitHeight;
            pendingProjection.set(new Runnable() {
                @Override
                public void run() {
                    updateProjection(portraitWidth, portraitHeight, portraitScale * portraitScale);
                }
            });
        }
    }

    /**
     * Uses the size from the last onSurfaceChanged, or the display metrics before that. Applied
     * with the next drawn frame.
     */
    public final void refreshProjection() {
        pendingProjection.set(new Runnable() {
            @Override
            public void run() {
                updateProjection(screenWidth, screenHeight, zoom);
            }
        });
    }

    /**
     * Only stored; it shows after a later refreshProjection or surface change.
     */
    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * The same static lock that guards the task slot, shared by all renderers.
     */
    public static ReentrantLock getLock() {
        return lock;
    }

}

/*
 * Video view that draws frames through one VideoRenderer with a single quad. setFrame wraps each
 * bitmap in a render task that uploads it on the GL thread. A rotation change picks a zoom and
 * queues a projection refresh unless the view is paused; pausing switches to a projection aligned
 * to the main layer's size, and resuming restores the surface projection. Hiding waits until the
 * GL thread has run a task and then posts the change back to the UI thread.
 */
package ru.meldaria.android.app.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

public class VideoSurfaceView extends GLSurfaceView implements FrameTarget {

    private VideoRenderer renderer;
    private boolean paused;
    /**
     * Static, so every instance shares the rotation and it outlives any one view.
     */
    private static int rotation;

    public VideoSurfaceView(Context context) throws InterruptedException {
        super(context);
        initRenderer(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) throws InterruptedException {
        super(context, attrs);
        initRenderer(context);
    }

    private void initRenderer(Context context) throws InterruptedException {
        final float VERTICES_LOC = 3f;
        final float quad[] = new float[] {
            -VERTICES_LOC,  VERTICES_LOC,  0.0f,//
            -VERTICES_LOC, -VERTICES_LOC,  0.0f,//
             VERTICES_LOC, -VERTICES_LOC,  0.0f,//
             VERTICES_LOC,  VERTICES_LOC,  0.0f,//
        };

        TextureQuad mainLayer = new TextureQuad(quad);

        renderer = new VideoRenderer(context, mainLayer, null);
        // Must come before setRenderer, because GLSurfaceView reads the client version when the
        // renderer is set.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // First task: once the GL thread runs it, the background is made transparent 300 ms later
        // on the UI thread, so any background from the layout covers the surface until then.
        VideoRenderer.setTask(new VideoRenderer.RenderTask() {
            @Override
            public final void run() {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VideoSurfaceView.super.setBackgroundColor(0);
                    }
                }, 300);
            }

            @Override
            public final boolean isReady() {
                return true;
            }
        });
    }

    /**
     * Replaces any task not yet drawn. A bitmap recycled before the GL thread reaches it is
     * skipped rather than uploaded.
     */
    @Override
    public final void setFrame(final Bitmap frame) throws InterruptedException {
        VideoRenderer.setTask(new VideoRenderer.RenderTask() {
            @Override
            public final void run() {
                renderer.getMainLayer().loadTexture(frame);
            }

            @Override
            public final boolean isReady() {
                return !frame.isRecycled();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /**
     * Showing takes effect at once. Hiding is queued as a render task, so it replaces any pending
     * frame and the view hides only after the GL thread runs it and the UI thread handles the
     * post. If interrupted while queuing, the visibility stays as it was.
     */
    @Override
    public void setVisibility(final int visibility) {
        if (getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                super.setVisibility(visibility);
            } else {

                try {
                    VideoRenderer.setTask(new VideoRenderer.RenderTask() {

                        @Override
                        public void run() {

                            VideoSurfaceView.super.post(new Runnable() {
                                @Override
                                public void run() {

                                    VideoSurfaceView.super.setVisibility(visibility);
                                }
                            });
                        }

                        @Override
                        public boolean isReady() {
                            return true;
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Consumes every non-null touch event; only a null event reaches the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return event != null ? true : super.onTouchEvent(event);
    }

    /**
     * Steps through 0, 90, 180 and 270: from 270, adding 90 gives 360, which wraps to 0.
     */
    public final void rotate() {

        rotation += 90;
        if (rotation > 270) {
            rotation = 0;
        }

        applyRotation(rotation);
    }

    @Override
    public final int getVideoRotation() {
        return rotation;
    }

    /**
     * Any int is stored; values other than 0, 90, 180 or 270 leave the zoom unchanged but still
     * refresh the projection unless paused.
     */
    public final void setVideoRotation(int rotation) {

        VideoSurfaceView.rotation = rotation;
        applyRotation(rotation);
    }

    /**
     * 0 and 180 use zoom 1.3, while 90 and 270 use 0.75. While paused, the zoom is only stored,
     * and setPaused(false) later refreshes the projection with it.
     */
    private void applyRotation(int rotation) {

        switch (rotation) {
            case 0:
                renderer.setZoom(1.3f);
                break;
            case 90:
                renderer.setZoom(0.75f);
                break;
            case 180:
                renderer.setZoom(1.3f);
                break;
            case 270:
                renderer.setZoom(0.75f);
                break;
            default:
                break;
        }
        if (!paused) {
            renderer.refreshProjection();
        }
    }

    /**
     * paused is set after the projection is queued and only affects later rotation calls.
     */
    public final void setPaused(boolean isPaused) {
        if (isPaused) {
            renderer.updateAlignment();
        } else {
            renderer.refreshProjection();
        }
        paused = isPaused;
    }

    /**
     * Returns the renderer's static lock, which is shared with every other VideoRenderer.
     */
    @Override
    public final ReentrantLock getLock() {
        return VideoRenderer.getLock();
    }
}

/*
 * Debug GL view that draws two quads side by side through one VideoRenderer: the main layer spans
 * x from -2 to 0 and the overlay spans 0 to 2. Frames passed to setFrame go through the renderer's
 * shared task slot and are loaded only into the main layer, so the overlay keeps the placeholder
 * it is given when the surface is created.
 */
package ru.meldaria.android.app.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.concurrent.locks.ReentrantLock;

public class DebugSurfaceView extends GLSurfaceView implements FrameTarget {

    private VideoRenderer renderer;

    public DebugSurfaceView(Context context) {
        super(context);
        initRenderer(context);
    }

    public DebugSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initRenderer(context);
    }

    private void initRenderer(Context context) {
        final float quad1[] = new float[] {
            -2.0f, -1.0f, 0.0f,//
            -2.0f, 1.0f,  0.0f,//
            0.0f,  -1.0f, 0.0f,//
            0.0f,  1.0f,  0.0f,//
        };

        final float quad2[] = new float[] {
            0.0f, -1.0f, 0.0f,//
            0.0f, 1.0f,  0.0f,//
            2.0f, -1.0f, 0.0f,//
            2.0f, 1.0f,  0.0f,//
        };

        TextureQuad mainLayer = new TextureQuad(quad1);
        TextureQuad overlayLayer = new TextureQuad(quad2);

        renderer = new VideoRenderer(context, mainLayer, overlayLayer);

        setRenderer(renderer);
    }

    /**
     * The upload runs on the GL thread at the next draw. A bitmap recycled before then is skipped,
     * and a newer setFrame call replaces this task if it has not been drawn yet.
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

    /**
     * Returns null, so callers get no lock from this view.
     */
    @Override
    public final ReentrantLock getLock() {
        return null;
    }

    @Override
    public final int getVideoRotation() {
        return 0;
    }
}

/*
 * Receives video frames as bitmaps and reports a rotation value and an optional lock.
 */
package ru.meldaria.android.app.motion;

import android.graphics.Bitmap;

import java.util.concurrent.locks.ReentrantLock;

public interface FrameTarget {
    void setFrame(final Bitmap frame) throws InterruptedException;

    int getVideoRotation();

    ReentrantLock getLock();
}

package ru.meldaria.android.app;

import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: remembers the cameras the app gives a preview callback, the latest last,
 * so that the host hands them preview frames of their preview size.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    public static final List<DeviceCamera> opened = new CopyOnWriteArrayList<>();

    public static DeviceCamera last() {
        return opened.isEmpty() ? null : opened.get(opened.size() - 1);
    }

    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        remember();
    }

    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        remember();
    }

    private void remember() {
        opened.remove(this);
        opened.add(this);
    }

    public Camera.Size previewSize() {
        return getParameters().getPreviewSize();
    }
}

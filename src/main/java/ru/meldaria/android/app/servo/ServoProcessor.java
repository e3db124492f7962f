/*
 * Turns light and screen commands into tasks handed to enqueue on a QueueWorker named
 * servo-processor. Light commands choose the light source from the camera the bound EyesService
 * reports: the back camera drives the flash torch through camera parameters, while the front
 * camera and any other id use the LightControl callbacks. Screen commands go straight to
 * LightControl. Each task reads lightControl when it runs, and a null control only logs a warning.
 */
package ru.meldaria.android.app.servo;

import android.hardware.Camera;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.service.EyesService;
import ru.meldaria.android.util.FormatUtils;

import mobi.melmevia.android.worker.QueueWorker;

public class ServoProcessor extends QueueWorker {
    public interface LightControl {
        void lightOn();

        void lightOff();

        void screenOn();

        void screenOff();
    }

    private static final String TAG = FormatUtils.logTag(ServoProcessor.class);

    /**
     * Optional; set through setLightControl and read inside queued tasks.
     */
    private LightControl lightControl;

    private final MeldariaApplication app;

    public ServoProcessor(MeldariaApplication application) {
        super(2);

        app = application;
    }

    @Override
    protected final void onStarted() throws Throwable {
    }

    @Override
    protected final void onStopped() throws Throwable {
    }

    @Override
    public final String getThreadName() {
        return "servo-processor";
    }

    /**
     * Turning one source on or off first switches the other source off, so the back torch and the
     * front light are not both lit after the camera changes. Unknown camera ids only drive the
     * front light, and with no bound service nothing happens.
     */
    protected final void applyLight(boolean enabled) {
        EyesService mBoundService = app.getService(EyesService.class);
        if (mBoundService != null) {
            switch (mBoundService.getActiveCameraId()) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    setFrontLight(false);
                    setBackTorch(enabled, mBoundService);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    setBackTorch(false, mBoundService);
                    setFrontLight(enabled);
                    break;
                default:
                    setFrontLight(enabled);
                    break;
            }
        }
    }

    private void setFrontLight(boolean enabled) {
        if (lightControl == null) {
            Clog.w(TAG, "can-not-set-light-bulb-on-front-camera[light-control-emulator is null]");
            return;
        }

        if (enabled)
            lightControl.lightOn();
        else
            lightControl.lightOff();
    }

    /**
     * Writes parameters back only when the torch state has to change; a null flash mode counts as
     * not torch. Null parameters log a warning and leave the flash as it is.
     */
    private static void setBackTorch(boolean enabled, final EyesService mBoundService) {
        Camera.Parameters params = mBoundService.getParameters();
        if (params == null) {
            Clog.w(TAG, "can-not-set-light-bulb-on-back-camera[parameters is null]");
            return;
        }

        final boolean active = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
        if (active == enabled)
            return;

        if (enabled)
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        else
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        mBoundService.setParameters(params);
    }

    public final void setLightControl(final LightControl lc) {
        lightControl = lc;
    }

    public final void enableLight() {
        // Wraps applyLight(true) in a task; the service and the active camera are looked up when
        // that task runs, not during this call.
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[enable-light = ", true, "]");
                applyLight(true);
            }
        });
    }

    public final void disableLight() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                Clog.da(TAG, "baby-block-cmd[enable-light = ", false, "]");
                applyLight(false);
            }
        });
    }

    public final void setScreenOn() {
        // The null check happens inside the task, so a LightControl set after this call but before
        // the task runs is still used.
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (lightControl == null) {
                    Clog.w(TAG, "can-not-set-screen-on[light-control-emulator is null]");
                    return;
                }

                lightControl.screenOn();
            }
        });
    }

    public final void setScreenOff() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (lightControl == null) {
                    Clog.w(TAG, "can-not-set-screen-off[light-control-emulator is null]");
                    return;
                }

                lightControl.screenOff();
            }
        });
    }
}

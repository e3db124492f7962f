/*
 * Runs one device update as a background task: doWork builds a DeviceApi, sends the source
 * settings through updateDevice, and stores the returned error code and the handle it fills in as
 * the inherited errorCode and result.
 */
package ru.meldaria.android.app.image;

import java.util.concurrent.atomic.AtomicReference;

import mobi.melmevia.bm.model.DeviceSettings;
import mobi.melmevia.bm.model.Handle;
import ru.meldaria.android.app.MeldariaApplication;

final class DevicePutTask extends CoreTask {

    /**
     * Must be assigned before doWork runs, since it is passed straight to updateDevice.
     */
    DeviceSettings source;

    public DevicePutTask(MeldariaApplication application, String id, long delay) {
        super(application, id, delay);
    }

    @Override
    protected final void doWork() throws Throwable {
        final DeviceApi deviceApi = new DeviceApi(application);
        // Out-parameter that updateDevice fills; result stays null if it never sets a value.
        AtomicReference<Handle> handle = new AtomicReference<>();
        errorCode = deviceApi.updateDevice(source, handle);
        this.result = handle.get();
    }

}

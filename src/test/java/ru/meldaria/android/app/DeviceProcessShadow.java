package ru.meldaria.android.app;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's Process.killProcess as on a device: killing this process does not return, so the
 * crashing thread ends there (the crash handler's System.exit after it is never reached and the
 * test JVM lives on). Registered for every test in robolectric.properties.
 */
@Implements(Process.class)
public class DeviceProcessShadow extends ShadowProcess {

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        if (pid == Process.myPid()) {
            throw new ThreadDeath();
        }
    }
}

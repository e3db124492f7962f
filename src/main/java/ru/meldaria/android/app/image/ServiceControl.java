package ru.meldaria.android.app.image;

import mobi.melmevia.android.media.Packet;

/**
 * A packet stream to one address: takes packets, runs its own sender, tells its address.
 */
public interface ServiceControl {

    void onResult(Packet packet);

    void start();

    void stop();

    boolean isRunning();

    String getStatus();
}

package ru.meldaria.android.app.receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the application's receivers; subclasses implement onReceive.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
}

/*
 * Callback contract through which a listener receives a typed LocalService instance.
 */
package ru.meldaria.android.callback;

import org.dalvaren.android.LocalService;

public interface Callbacks {

    public interface ServiceListener<S extends LocalService> {
        void onService(S service);
    }
}

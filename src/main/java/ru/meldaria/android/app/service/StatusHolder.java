/*
 * Holds one mutable status string behind a paired setter and getter.
 */
package ru.meldaria.android.app.service;

public interface StatusHolder {
    void setStatus(String status);

    String getStatus();
}

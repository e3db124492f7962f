/*
 * Empty marker interface; it declares no methods or constants.
 */
package ru.meldaria.android.callback;

public interface Marker { }

package ru.meldaria.android.app.image;

/**
 * Marker handed out by FileShareServer.getTracker().
 */
public class Constants {
}

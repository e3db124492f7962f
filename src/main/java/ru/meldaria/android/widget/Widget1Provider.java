/*
 * Names the first widget kind; Widget1Updater finds its placed instances through it.
 */
package ru.meldaria.android.widget;

import android.appwidget.AppWidgetProvider;

@SuppressWarnings("UnusedDeclaration")
public class Widget1Provider extends AppWidgetProvider {
}

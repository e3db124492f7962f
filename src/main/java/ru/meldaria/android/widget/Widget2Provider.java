/*
 * Redraws the second widget kind whenever the system requests an update.
 */
package ru.meldaria.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

@SuppressWarnings("UnusedDeclaration")
public class Widget2Provider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A new updater per call holds no state, so nothing carries over between updates.
        Widget2Updater updater = new Widget2Updater(context);
        updater.drawWidgets(appWidgetManager, appWidgetIds);
    }
}

/*
 * Draws widget2 instances: a progress-bar gauge and a title, both opening MainActivity when
 * tapped. drawWidgets serves the ids handed in by Widget2Provider, while setProgress finds every
 * placed instance itself through that provider's component.
 */
package ru.meldaria.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.util.FormatUtils;

public class Widget2Updater {
    private static final String TAG = FormatUtils.logTag(Widget2Updater.class);

    private final Context context;

    public Widget2Updater(Context context) {
        this.context = context;
    }

    public final void drawWidgets(AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2);
            // setInt calls the named view method where the widget is hosted; max 40 with progress
            // 40 draws the gauge full.
            views.setInt(R.id.widget2_$baby_activity_gauge$_progress_bar, "setMax", 40);
            views.setInt(R.id.widget2_$baby_activity_gauge$_progress_bar, "setProgress", 40);
            views.setOnClickPendingIntent(R.id.widget2_$baby_activity_gauge$_progress_bar, pIntent);
            views.setOnClickPendingIntent(R.id.widget2_$baby_activity_gauge$_title_text, pIntent);
            // Each widget id gets its own update with a freshly built view set.
            manager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Only the progress is set; the max stays as the layout defines it, since updateAppWidget
     * replaces earlier views instead of merging them, and click intents are attached again for the
     * same reason.
     */
    public final void setProgress(int progress) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        final ComponentName appWidgetComponent = new ComponentName(context.getApplicationContext(), Widget2Provider.class);
        final int[] widgetIds = manager.getAppWidgetIds(appWidgetComponent);
        for (int widgetId : widgetIds) {
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2);
            views.setInt(R.id.widget2_$baby_activity_gauge$_progress_bar, "setProgress", progress);
            views.setOnClickPendingIntent(R.id.widget2_$baby_activity_gauge$_progress_bar, pIntent);
            views.setOnClickPendingIntent(R.id.widget2_$baby_activity_gauge$_title_text, pIntent);
            manager.updateAppWidget(widgetId, views);
        }
    }
}

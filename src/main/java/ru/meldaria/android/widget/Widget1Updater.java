/*
 * Shows each new event record on every placed Widget1Provider widget as one of four buttons in the
 * widget1 layout. onEventAdded picks a drawable id from the record, hides all four buttons, shows
 * the matching one and makes it open MainActivity. shownIcon keeps the last drawn id so repeated
 * events of one kind cause no redraw.
 */
package ru.meldaria.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BabyEvent;

public class Widget1Updater implements EventListener {
    private static final String TAG = FormatUtils.logTag(Widget1Updater.class);

    private final Context context;
    /**
     * Drawable id last pushed to the widgets; 0 means nothing drawn yet, so the first recognised
     * event always draws.
     */
    private int shownIcon;

    public Widget1Updater(Context context) {
        this.context = context;
    }

    @Override
    public final void onEventAdded(EventRecord record) {
        int newIcon;
        // A null record shows the widget_no_connection_0 button, and a record with index 0 shows
        // widget_baby_motion_0 before its event code is looked at.
        if (record == null) {
            newIcon = R.drawable.widget_no_connection_0;
        } else {
            if (record.getIndex() == 0) {
                newIcon = R.drawable.widget_baby_motion_0;
            } else if (BabyEvent.fromIndex(record.getEventCode()) == null) {
                // An event code outside BabyEvent is an unknown kind too.
                newIcon = 0;
            } else {
                BabyEvent babyEvent = BabyEvent.fromIndex(record.getEventCode());
                switch (babyEvent) {
                    case MOTION:
                        newIcon = R.drawable.widget_baby_motion_2;
                        break;
                    case CRY:
                        newIcon = R.drawable.widget_baby_not_sleep_0;
                        break;
                    default:
                        newIcon = 0;
                        break;
                }
            }
        }
        // newIcon 0 leaves every widget as it was, and an unchanged icon is skipped: two CRY
        // events in a row update the widgets only once.
        if (newIcon != 0 && shownIcon != newIcon) {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
            final ComponentName appWidgetComponent = new ComponentName(context.getApplicationContext(), Widget1Provider.class);
            final int[] widgetIds = manager.getAppWidgetIds(appWidgetComponent);
            for (int widgetId : widgetIds) {
                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
                // A fresh RemoteViews per widget starts from the layout, so all four buttons are
                // hidden first and then exactly one is shown.
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1);
                views.setViewVisibility(R.id.widget_no_connection_0_button, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_baby_motion_0_button, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_baby_motion_2_button, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_baby_not_sleep_0_button, View.INVISIBLE);
                switch (newIcon) {
                    case R.drawable.widget_no_connection_0:
                        views.setViewVisibility(R.id.widget_no_connection_0_button, View.VISIBLE);
                        // The click intent goes on the visible button only, so tapping opens
                        // MainActivity through whichever icon is showing.
                        views.setOnClickPendingIntent(R.id.widget_no_connection_0_button, pIntent);
                        break;
                    case R.drawable.widget_baby_not_sleep_0:
                        views.setViewVisibility(R.id.widget_baby_not_sleep_0_button, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.widget_baby_not_sleep_0_button, pIntent);
                        break;
                    case R.drawable.widget_baby_motion_0:
                        views.setViewVisibility(R.id.widget_baby_motion_0_button, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.widget_baby_motion_0_button, pIntent);
                        break;
                    case R.drawable.widget_baby_motion_2:
                        views.setViewVisibility(R.id.widget_baby_motion_2_button, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.widget_baby_motion_2_button, pIntent);
                        break;
                }
                manager.updateAppWidget(widgetId, views);
            }
            // Stored once after the loop, so the next call compares against what was just drawn.
            this.shownIcon = newIcon;
        }
    }
}

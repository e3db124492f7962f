package ru.meldaria.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ProgressBar;

import mobi.melmevia.bm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.model.BabyEvent;

// The home-screen widgets show the baby state and the activity gauge they are given.
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void widgetsDrawTheStateTheyAreGiven() {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int icon = widgets.createWidget(Widget1Provider.class, R.layout.widget1);
        int gauge = widgets.createWidget(Widget2Provider.class, R.layout.widget2);

        EventRecord cry = new EventRecord();
        cry.setIndex(12);
        cry.setEventCode(BabyEvent.CRY.ordinal());
        app.getWidget1Updater().onEventAdded(cry);
        assertEquals(View.VISIBLE, visibility(widgets, icon, R.id.widget_baby_not_sleep_0_button));
        assertEquals(View.INVISIBLE, visibility(widgets, icon, R.id.widget_baby_motion_2_button));
        assertEquals(View.INVISIBLE, visibility(widgets, icon, R.id.widget_no_connection_0_button));

        // An event code this version does not know leaves the icon as it is.
        EventRecord unknown = new EventRecord();
        unknown.setIndex(13);
        unknown.setEventCode(99);
        app.getWidget1Updater().onEventAdded(unknown);
        assertEquals(View.VISIBLE, visibility(widgets, icon, R.id.widget_baby_not_sleep_0_button));

        app.getWidget1Updater().onEventAdded(null);
        assertEquals(View.VISIBLE, visibility(widgets, icon, R.id.widget_no_connection_0_button));
        assertEquals(View.INVISIBLE, visibility(widgets, icon, R.id.widget_baby_not_sleep_0_button));

        assertEquals(40, progress(widgets, gauge));
        app.getWidget2Updater().setProgress(12);
        assertEquals(12, progress(widgets, gauge));
    }

    private static int visibility(ShadowAppWidgetManager widgets, int widget, int view) {
        return widgets.getViewFor(widget).findViewById(view).getVisibility();
    }

    private static int progress(ShadowAppWidgetManager widgets, int widget) {
        return ((ProgressBar) widgets.getViewFor(widget)
                .findViewById(R.id.widget2_$baby_activity_gauge$_progress_bar)).getProgress();
    }
}

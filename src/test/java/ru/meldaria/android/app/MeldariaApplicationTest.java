package ru.meldaria.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeldariaApplicationTest {

    // The baby phone's missed call is a notification on the parents phone; a tap dials it.
    @Test
    public void missedCallNotificationDialsTheNumber() {
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        app.callPhone(7, "Missed call", "+1 555 0100");

        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Missed call", shadowOf(notification).getContentTitle().toString());
        Intent dial = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }
}

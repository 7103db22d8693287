/*
 * Feeds a push message into NotificationService as a MESSAGING_EVENT intent with gcm.notification
 * title and body extras. It then checks the notification the service posts: the title and text
 * come from the message, and a tap opens the splash activity.
 */
package fr.bramero.rera.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.splash.RERSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends RERTestBase {

    @Test
    public void messageShowsNotificationThatOpensTheApp() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "RER A").putExtra("gcm.notification.body", "Trafic rétabli");
        // create() then startCommand delivers the intent as a started service would receive it,
        // with flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class, message).create().startCommand(0, 1);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads back the notification posted with id 0 from the manager's shadow.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("RER A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trafic rétabli", notification.extras.getString(Notification.EXTRA_TEXT));
        // The PendingIntent's shadow keeps the intent it wraps, so its target activity can be
        // checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RERSplashActivity.class.getName(), tap.getComponent().getClassName());
    }
}

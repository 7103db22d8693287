/*
 * Receives Firebase push messages and turns each one into a system notification that opens the
 * splash screen when tapped. onCreate registers the notification channel on API 26 and above, and
 * onMessageReceived posts to that same channel; both take its id from getChannelId. onCreate runs
 * before any message callback, so the channel exists before the first post. Every notification is
 * posted with id 0, so a new one replaces the previous one instead of stacking.
 */
package fr.bramero.rera.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.bramero.rera.R;
import fr.bramero.rera.splash.RERSplashActivity;

/**
 * Classe de reception des notifications firebase
 */
public class NotificationService extends FirebaseMessagingService {

    /**
     * Only delegates to the superclass; the token is neither stored nor sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Both channel creation and notification posting use this helper, which keeps the two ids
     * identical.
     */
    private String getChannelId(){
        return getApplicationContext().getString(R.string.default_notification_channel_id);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Sur API 26 et plus, définition du channel nécessaire pour les notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The system keeps one channel per id, so calling this again each time the service is
            // created does not duplicate the channel.
            NotificationChannel channel = new NotificationChannel(getChannelId(),"Channel par défaut",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //Dans le cadre du projet le callback sera l'ouverture de l'application
        Intent intent = new Intent(this, RERSplashActivity.class);
        // If the splash activity is already in the task, the activities above it are closed rather
        // than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap fire only once, and FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android targets.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The "message" data entry is only logged; the displayed title and text come from the
        // notification payload.
        Log.d("msg", "onMessageReceived: " + remoteMessage.getData().get("message"));

        //Construction de la notification
        NotificationCompat.Builder mBuilder = new NotificationCompat
                .Builder(this, getChannelId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle( remoteMessage.getNotification().getTitle())
                .setContentText( remoteMessage.getNotification().getBody())
                .setColor( getApplicationContext().getResources().getColor(R.color.red))
                .setColorized(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        //Envoi de la notification
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each incoming message overwrite the notification already shown.
        mNotificationManager.notify(0, mBuilder.build());
    }
}

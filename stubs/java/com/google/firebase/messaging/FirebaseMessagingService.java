// Stand-in for Firebase Cloud Messaging's service: real delivery needs Google's servers and a project key.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A message is delivered by starting the service with an intent whose String extras are the
 * message: "gcm.notification.title" and "gcm.notification.body" make its notification, every
 * other extra goes into its data.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Never called by this stub; the real service calls it whenever a new token is issued.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which Google's push servers
 * feed through Google Play services; neither runs here. A plain Android service: a push is
 * delivered by calling onMessageReceived with a RemoteMessage, or handed in as an intent that
 * starts the service, its string extras being the push's data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** A push handed in as an intent, as Google Play services hands one to the app's service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : intent.getExtras().keySet()) {
                data.put(key, intent.getStringExtra(key));
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase Cloud Messaging's service, which no registry here serves: FCM's servers
// can't be reached, so a run or test hands a RemoteMessage to onMessageReceived as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

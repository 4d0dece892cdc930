/*
 * Handles a broadcast by clearing the stored notification and then passing it on to MainActivity,
 * as a refresh broadcast when the activity is running or otherwise by starting it in a new task.
 */
package app.vvs.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.messages.MainActivity;

public class NotificationToMain extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before routing, so the saved notification is emptied on every path.
        Prefs.setNotification(context, "");

        if (MainActivity.isRunning) {
            // The extra key keeps this spelling, and the sender and MainActivity must use the same
            // string; without it a "fromNotification" = "refresh" extra is sent instead.
            if (intent.hasExtra("Notificaion")) {
                Intent intent2=new Intent("app.ndrosms.com.REFRESHINBOX");
                intent2.putExtra("Notificaion", intent.getStringExtra("Notificaion"));
                context.sendBroadcast(intent2);
            } else {
                Intent intent2=new Intent("app.ndrosms.com.REFRESHINBOX");
                intent2.putExtra("fromNotification", "refresh");
                context.sendBroadcast(intent2);
            }
        }
        else {
            if (intent.hasExtra("Notificaion")) {
                Intent intent2 = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context, and
                // CLEAR_TASK drops any existing task so MainActivity starts fresh.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.putExtra("Notificaion", intent.getStringExtra("Notificaion"));
                context.startActivity(intent2);
            } else {
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.putExtra("fromNotification", "refresh");
                context.startActivity(intent2);
            }
        }
    }
}

/*
 * Handles incoming Firebase data messages while an activation code is stored. Each message is
 * saved to MessageDatabase, an inbox refresh broadcast is sent, and a notification is posted. The
 * SMSTYPE field picks the path: "1" stores a notify message and shows a toast, while other types
 * store a regular message and report delivery to the server. showNotification keeps the text of
 * pending messages in Prefs joined by "<<>>". It rebuilds one inbox-style notification from that
 * list, so repeated messages merge into a single growing entry.
 */
package app.vvs.com.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.messages.R;
import app.messages.db.MessageDatabase;
import app.vvs.com.util.NotificationToMain;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Each post uses this id with the same tag, so a new message replaces the previous
     * notification instead of adding another.
     */
    private final int notificationId = 237;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("MyFirebaseMsgService", "Message Notification Body:  " + remoteMessage.getData());

        String code = Prefs.getActivationCode(this);
        // Without an activation code every incoming message is dropped.
        if (!code.isEmpty()) {
            try {
                String type = remoteMessage.getData().get("SMSTYPE");
                if (type.equals("1")) {
                    Log.d("MyFirebaseMsgService", "Message Notification Body:  ");
                    // FW equal to "YES" is stored as 1 and anything else as 0. READSTATUS must
                    // parse as an integer.
                    MessageDatabase.getInstance(this).insertNotifyMessage(remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"), "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"), remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    // Receivers of this action reload the inbox. The extra carries the message's
                    // ID field.
                    Intent intent = new Intent("app.ndrosms.com.REFRESHINBOX");
                    intent.putExtra("Notificaion", remoteMessage.getData().get("ID"));
                    sendBroadcast(intent);


                    // onMessageReceived runs off the main thread, so the toast is posted to the
                    // main looper, where Toast has a Looper to use.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(MyFirebaseMessagingService.this, " RO Noitification \n" + remoteMessage.getData().get("sub"), Toast.LENGTH_LONG).show();
                        }
                    });
                    // The fixed text takes the sender's place. Passing true puts the message id
                    // into the tap intent instead of storing it in Prefs.
                    showNotification("Notifcation", remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), true);
                } else {
                    MessageDatabase.getInstance(this).insertMessage(remoteMessage.getData().get("COMPOSEID"),
                            remoteMessage.getData().get("MSGID"), remoteMessage.getData().get("FROM"), "", remoteMessage.getData().get("sub"), remoteMessage.getData().get("date"), remoteMessage.getData().get("time"),
                            remoteMessage.getData().get("FW").equals("YES") ? 1 : 0, Integer.parseInt(remoteMessage.getData().get("READSTATUS")));
                    // Regular messages send the refresh broadcast without an extra.
                    sendBroadcast(new Intent("app.ndrosms.com.REFRESHINBOX"));


                    showNotification(remoteMessage.getData().get("FROM"), remoteMessage.getData().get("sub"), remoteMessage.getData().get("MSGID"), false);


                    // A delivery report is sent only on this path, after the message is stored and
                    // shown.
                    sendDeliveryReport(remoteMessage.getData().get("MSGID"));
                }
            } catch (Exception e) {

                // Any exception, such as a missing key or a READSTATUS that is not numeric, skips
                // every step after the point where it occurs.
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts G_DLR=Yes for one message id along with the stored credentials. Both listeners are
     * empty, so the outcome is ignored and nothing is retried.
     */
    public void sendDeliveryReport(String messageId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("G_PIN", Prefs.getUserPin(this));
        params.put("G_DEVICE", ServerApi.getDeviceId(this));
        params.put("G_PASS", Prefs.getUserPass(this));
        params.put("G_MSGID", messageId);
        params.put("G_DLR", "Yes");
        params.put("G_USERNAME", Prefs.getUserName(this));
        params.put("app_name", getPackageName());

        new RequestSender().sendRequest(this, false, ServerApi.buildDlrUrl(Prefs.getActivationCode(this)), params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public void showNotification(String from, String message, String messageId, boolean fromNotification) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        String smsNotification = Prefs.getNotification(this);
        // Used only when no earlier text is pending, e.g. "1 Alice Messages".
        String strTitle = "1 " + from + " Messages";
        String smsLatestNotify = from + " - " + message;
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        if (!smsNotification.isEmpty()) {

            String[] lines = smsNotification.split("<<>>");
            // Counts stored lines plus the new one. "a<<>>b" gives 2 lines and the title "3
            // messages".
            int smsCount = lines.length + 1;
            strTitle = smsCount + " messages";

            if (lines.length >= 5) {
                // With 6 stored lines the summary reads "+1 more", and only the first 5 are added
                // below. Exactly 5 lines gives "+0 more".
                inboxStyle.setSummaryText("+" + (lines.length - 5) + " more");
            }
            for (int i = 0; i < lines.length && i < 5; i++) {
                inboxStyle.addLine(lines[i]);
            }
            smsNotification = smsNotification + "<<>>" + smsLatestNotify;
            // Once several messages are merged, the stored single-message id is cleared.
            Prefs.setNotificationId(this, "");
        } else {
            smsNotification = smsLatestNotify;
            if (!fromNotification) {
                // A lone regular message stores its id; a notify message keeps it in the tap
                // intent instead.
                Prefs.setNotificationId(this, messageId);

            }
        }
        Prefs.setNotification(this, smsNotification);
        inboxStyle.setBigContentTitle("");
        // The newest message is always added last, after the stored lines.
        inboxStyle.addLine(smsLatestNotify);

        // Build the notification

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Earlier notifications are removed before the merged one is posted.
        notificationManager.cancelAll();
        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(strTitle);
        builder.setContentText("RO");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        Intent nextActivityIntent = new Intent(this, NotificationToMain.class);
        if (fromNotification) {
            nextActivityIntent.putExtra("Notificaion", messageId);
        }

        // Casting the current time to int gives each post its own request code, so each
        // PendingIntent is kept apart.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), nextActivityIntent, 0);
        builder.setContentIntent(contentIntent);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setStyle(inboxStyle);

        notificationManager.notify("app.ndrosms.com", notificationId, builder.build());
    }
}

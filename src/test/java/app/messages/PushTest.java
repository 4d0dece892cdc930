/*
 * Feeds FCM data messages straight into MyFirebaseMessagingService and checks what each kind
 * leaves behind: stored rows, the refresh broadcast, the posted notification, the pending id in
 * Prefs and the delivery report to GMDIAL_DLR. It also follows a notification tap through
 * NotificationToMain into MainActivity, both before and while MainActivity is running, and checks
 * when a refreshed FCM token is sent.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.messages.db.MessageDatabase;
import app.vvs.com.fcm.MyFirebaseInstanceIDService;
import app.vvs.com.fcm.MyFirebaseMessagingService;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;
import app.vvs.com.util.NotificationToMain;
import app.vvs.com.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private void push(String type, String id, String subject) {
        push(type, id, subject, "2026-12-15");
    }

    /**
     * SMSTYPE "2" is handled as an inbox message and "1" as a notification; the other keys match
     * those a fetched list row carries, and ID repeats MSGID.
     */
    private void push(String type, String id, String subject, String date) {
        Map<String, String> data = new HashMap<>();
        data.put("SMSTYPE", type);
        data.put("COMPOSEID", "c-" + id);
        data.put("MSGID", id);
        data.put("FROM", "Head Office");
        data.put("sub", subject);
        data.put("date", date);
        data.put("time", "10:00:00");
        data.put("FW", "YES");
        data.put("READSTATUS", "0");
        data.put("ID", id);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted() {
        // The later assertions expect this first entry to carry the latest title and summary.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void inboxPushIsStoredNotifiedAndReported() throws Exception {
        loggedIn();
        push("2", "p1", "Fire drill");
        assertEquals("Fire drill", MessageDatabase.getInstance(app).getMessage("p1").getSubject());
        assertEquals("app.ndrosms.com.REFRESHINBOX", broadcasts().get(0).getAction());
        assertEquals("1 Head Office Messages", posted().extras.getString(Notification.EXTRA_TITLE));
        // With one message pending, its id is kept so a tap can open it directly.
        assertEquals("p1", Prefs.getNotificationId(app));
        // The delivery report goes out over the network, so the test waits for the server to see
        // it.
        waitFor(() -> served("GMDIAL_DLR"));
        assertTrue(call("GMDIAL_DLR").contains("G_MSGID=p1"));

        push("2", "p2", "Second");
        assertEquals("2 messages", posted().extras.getString(Notification.EXTRA_TITLE));
        // A second pending message clears the id, so a tap opens only the inbox.
        assertEquals("", Prefs.getNotificationId(app));
        for (int i = 3; i <= 7; i++)
            push("2", "p" + i, "Message " + i);
        // Seven pushes give the title "7 messages" with a summary of "+1 more".
        assertEquals("7 messages", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("+1 more", posted().extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void pushWithoutADateIsListedAsOld() throws Exception {
        loggedIn();
        // With no date, the row sorts after the two fetched messages, three rows in all, and its
        // relative date ends in "ys ago".
        push("2", "p1", "Fire drill", null);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor(() -> list(main).getCount() == 3);
        assertEquals("Fire drill", text(row(list(main), 2), R.id.subject));
        assertTrue(text(row(list(main), 2), R.id.dateTime).endsWith("ys ago"));
    }

    @Test
    public void notificationPushIsStoredAndBroadcast() throws Exception {
        loggedIn();
        push("1", "q1", "Canteen closed");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A notification push is counted as unread, carries its id in the broadcast under
        // "Notificaion", and sends no delivery report, unlike an inbox push.
        assertEquals(1, MessageDatabase.getInstance(app).countUnreadNotifications());
        assertEquals("q1", broadcasts().get(0).getStringExtra("Notificaion"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Canteen closed"));
        assertEquals("1 Notifcation Messages", posted().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(served("GMDIAL_DLR"));
    }

    @Test
    public void pushWithoutActivationCodeStoresNothing() {
        // Without loggedIn there is no activation code, and the push is dropped before anything is
        // stored or broadcast.
        push("2", "p1", "Fire drill");
        assertNull(MessageDatabase.getInstance(app).getMessage("p1"));
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void tappedNotificationStartsMainWhichOpensThePendingMessage() throws Exception {
        loggedIn();
        push("2", "p1", "Fire drill");
        // MainActivity isn't running here, so the tap clears the stored notification and starts
        // MainActivity.
        new NotificationToMain().onReceive(app, new Intent(app, NotificationToMain.class));
        assertEquals("", Prefs.getNotification(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The pending id is p1 from the single push, so MainActivity opens it at once.
        MainActivity main = start(MainActivity.class, started);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("p1", opened.getStringExtra("Message"));

        // running: the tap becomes a refresh broadcast that shows the notifications
        new NotificationToMain().onReceive(app, new Intent().putExtra("Notificaion", "n1"));
        assertEquals("n1", broadcasts().get(broadcasts().size() - 1).getStringExtra("Notificaion"));
        // The broadcast switches the running MainActivity to Notifications, whose two rows come
        // from the server.
        waitFor(() -> list(main).getCount() == 2 && text(row(list(main), 0), R.id.subject).equals("New canteen menu"));
        assertEquals(app.getString(R.string.notifications), main.getTitle().toString());
    }

    @Test
    public void mainStartedFromANotificationOpensIt() {
        loggedIn();
        // Started with a notification id, MainActivity opens NotificationActivity for it at once.
        MainActivity main = start(MainActivity.class, with(MainActivity.class, "Notificaion", "n2"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("n2", opened.getStringExtra("Message"));
    }

    @Test
    public void changedTokenIsSentOnlyForALoggedInUser() throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        // Before login the new token is only stored, not sent.
        service.onTokenRefresh();
        String token = Prefs.getFcmId(app);
        assertFalse(token.isEmpty());
        loggedIn();
        service.onTokenRefresh();
        // Storing a different id makes the next refresh a change; across both logged-in refreshes
        // only one request is expected, carrying the token from the first refresh.
        Prefs.setFcmId(app, "old");
        service.onTokenRefresh();
        waitFor(() -> served("GMDIAL_TOKEN"));
        assertEquals(1, count("GMDIAL_TOKEN"));
        assertTrue(call("GMDIAL_TOKEN").contains("G_TOKEN=" + token));
    }
}

/*
 * Checks MainActivity against the sample data: the inbox fills from the server newest first, a tap
 * opens the message and marks it read, and the menu shows unread counts. It also checks that the
 * stored FCM token is sent once at start, and that logout asks before clearing the login and the
 * messages.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.LongSupplier;

import app.messages.db.MessageDatabase;
import app.vvs.com.login.LoginActivity;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void inboxListsFetchedMessagesNewestFirstAndTapOpensTheMessage() throws Exception {
        loggedIn();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ListView list = list(main);
        // The sample data holds two inbox messages; row 0 is the newer one, and row 1, from Head
        // Office, is still unread and so bold.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Meeting moved", text(row(list, 0), R.id.subject));
        assertEquals("Head Office", text(row(list, 1), R.id.from));
        assertTrue(bold(row(list, 1)));

        // Tapping row 1 starts the viewer with its id m1 and sets its read status in the database,
        // which also unbolds the row.
        list.performItemClick(row(list, 1), 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m1", opened.getStringExtra("Message"));
        assertEquals(1, MessageDatabase.getInstance(app).getMessage("m1").getReadStatus());
        assertFalse(bold(row(list, 1)));

        // every request goes through one queue, so another fetch starts no more network threads
        LongSupplier dispatchers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        long threads = dispatchers.getAsLong();
        shadowOf(main).clickMenuItem(R.id.inbox);
        // Choosing Inbox again fetches again, so GMRO_LIST has now been called twice: once at
        // start and once here.
        waitFor(() -> count("GMRO_LIST") == 2);
        assertEquals(threads, dispatchers.getAsLong());
    }

    @Test
    public void menuShowsUnreadCounts() throws Exception {
        MainActivity main = main(R.id.inbox);
        // Of the two unread messages, marking m2 read leaves one.
        MessageDatabase.getInstance(app).markRead("m2");
        main.supportInvalidateOptionsMenu();
        // Lets the invalidated menu be prepared again before its titles are read.
        settle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Inbox (1)", menu.findItem(R.id.inbox).getTitle().toString());
        assertEquals("Notifications (0)", menu.findItem(R.id.notifications).getTitle().toString());
    }

    @Test
    public void startSendsTheStoredTokenOnce() throws Exception {
        loggedIn();
        // Stored before the start, so the token sent at start is this one.
        Prefs.setFcmId(app, "token-1");
        start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor(() -> served("GMDIAL_TOKEN"));
        assertTrue(call("GMDIAL_TOKEN").contains("G_TOKEN=token-1"));
        // The flag in those preferences marks the token as sent; the count after it shows that the
        // start sent it only once.
        waitFor(() -> app.getSharedPreferences("com.staffmonitoring", 0).getBoolean("FCM_SEND", false));
        assertEquals(1, count("GMDIAL_TOKEN"));
    }

    @Test
    public void logoutAsksThenClearsAndReturnsToLogin() throws Exception {
        Prefs.setFcmId(app, "token-1");
        MainActivity main = main(R.id.inbox);
        MessageDatabase.getInstance(app).saveDownload("http://files.example/a.pdf", "file:///a.pdf");

        shadowOf(main).clickMenuItem(R.id.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "No" only dismisses: the activation code is still there.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ACME", Prefs.getActivationCode(app));

        shadowOf(main).clickMenuItem(R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // "Yes" clears the activation code but keeps the FCM id, empties the messages but keeps
        // the download record, and opens the login screen while this one finishes.
        assertEquals("", Prefs.getActivationCode(app));
        assertEquals("token-1", Prefs.getFcmId(app));
        assertTrue(MessageDatabase.getInstance(app).getMessages().isEmpty());
        assertNotNull(MessageDatabase.getInstance(app).getDownload("http://files.example/a.pdf"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

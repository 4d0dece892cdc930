/*
 * Drives the main screen's sections through Robolectric with the shared AppTest helpers. Each test
 * opens one section with main(id) and waits for its list to fill. It then checks the row texts,
 * taps a row and inspects the Intent that the screen starts. The notification test also reads
 * MessageDatabase's unread count before and after the tap. The audio tests follow a tap through to
 * the URL that WebViewActivity loads, once from the main screen and once from AudioActivity, which
 * runs on its kept list while the server is stopped.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.messages.db.MessageDatabase;
import app.vvs.com.audio.AudioActivity;
import app.vvs.com.forward.ForwardMessageViewActivity;
import app.vvs.com.notification.NotificationActivity;
import app.vvs.com.util.Prefs;
import app.vvs.com.webView.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTest {

    @Test
    public void forwardedListsRecipientsAndOpensThePager() throws Exception {
        MainActivity main = main(R.id.forwarded);
        ListView list = list(main);
        // The rows arrive after the section's load, so the test polls the count before it reads
        // any row.
        waitFor(() -> list.getCount() == 1);
        assertEquals("bob@example.com", text(row(list, 0), R.id.from));
        assertEquals("Quarterly figures", text(row(list, 0), R.id.subject));
        // Tapping the only row must hand ForwardMessageViewActivity that row's message id through
        // the "Message" extra, as checked just below.
        list.performItemClick(row(list, 0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ForwardMessageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("f1", opened.getStringExtra("Message"));
    }

    @Test
    public void notificationTapMarksItReadAndOpensIt() throws Exception {
        MainActivity main = main(R.id.notifications);
        ListView list = list(main);
        waitFor(() -> list.getCount() == 2);
        assertEquals("New canteen menu", text(row(list, 0), R.id.subject));
        // A bold row marks an unread notification; both are unread here, as the count of 2 on the
        // next line shows.
        assertTrue(bold(row(list, 1)));
        assertEquals(2, MessageDatabase.getInstance(app).countUnreadNotifications());

        list.performItemClick(row(list, 1), 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("n1", opened.getStringExtra("Message"));
        // Selecting the section again rebuilds the list, so the read mark made by the tap shows:
        // row 1 loses its bold and the unread count drops from 2 to 1.
        shadowOf(main).clickMenuItem(R.id.notifications);
        assertFalse(bold(row(list(main), 1)));
        assertEquals(1, MessageDatabase.getInstance(app).countUnreadNotifications());
    }

    @Test
    public void audioListIsKeptNewestFirstAndTapStreamsTheItem() throws Exception {
        MainActivity main = main(R.id.audio);
        ListView list = list(main);
        // Three audio items are expected, and the asserts below require them to be ordered by
        // date, newest first.
        waitFor(() -> list.getCount() == 3);
        // months apart: December, October, June
        assertEquals("Morning briefing", text(row(list, 0), R.id.title));
        assertEquals("Safety talk", text(row(list, 1), R.id.title));
        assertEquals("Year review", text(row(list, 2), R.id.title));
        // The fetched list is also kept in Prefs, which is where AudioActivity starts from in the
        // next test.
        assertTrue(Prefs.getAudioList(app).contains("Year review"));

        // The password contains '&', so the URL check below proves it is escaped as %26 rather
        // than splitting the G_PASS parameter.
        Prefs.setUserPass(app, "se&cret");
        list.performItemClick(row(list, 2), 2, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("Audio streaming", opened.getStringExtra("TITLE"));
        // Starting WebViewActivity with the captured Intent shows what it actually loads and which
        // title it takes.
        WebViewActivity web = start(WebViewActivity.class, opened);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://sms-server.example/ROSMS/ACME/GM_AUDIOFILE.php?G_PIN=1234"));
        assertTrue(url, url.contains("&G_USERNAME=alice&G_PASS=se%26cret&G_VID=a2&"));
        // The window title comes from the TITLE extra checked earlier.
        assertEquals("Audio streaming", web.getTitle().toString());
    }

    @Test
    public void audioActivityShowsTheKeptListBeforeTheServerAnswers() throws Exception {
        loggedIn();
        // Seeds the kept audio list with one item, k1, before the activity starts.
        Prefs.setAudioList(app, "[{\"VID\":\"k1\",\"TITLE\":\"Kept\",\"date\":\"2026-01-01\",\"time\":\"10:00:00\"}]");
        // With the server stopped, any row shown can only come from the list kept in Prefs.
        server.stop();
        AudioActivity audio = start(AudioActivity.class, new Intent(app, AudioActivity.class));
        assertEquals("Kept", text(row(list(audio), 0), R.id.title));
        Prefs.setUserPass(app, "se&cret");
        list(audio).performItemClick(row(list(audio), 0), 0, 0);
        Intent opened = shadowOf(audio).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("URL").contains("&G_VID=k1&"));
        // Uri.parse decodes the parameter back to the raw password, so the escaping round-trips.
        assertEquals("se&cret", Uri.parse(opened.getStringExtra("URL")).getQueryParameter("G_PASS"));
        // This path sends no TITLE extra, unlike the main screen's tap, which sends "Audio
        // streaming".
        assertFalse(opened.hasExtra("TITLE"));
    }
}

/*
 * Tests the message viewers that the main screen's lists open: the inbox, notification and
 * forwarded pagers and the forward screen. The open helper taps a row and starts the viewer from
 * the Intent that tap produced. The page helper finds each pager page's fragment by its tag. The
 * tests check that a body is fetched once, stored and shown. They check attachment downloads
 * through Robolectric's DownloadManager shadow, which the finish helper completes with a chosen
 * status. They also check read marks, and the address checks and server calls of forwarding.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.messages.db.MessageDatabase;
import app.vvs.com.forward.ForwardActivity;
import app.vvs.com.forward.ForwardMessageViewActivity;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest extends AppTest {

    /** Opens the main screen's section and taps its row, as the user does. */
    private <T extends Activity> T open(int section, int position, Class<T> viewer) throws InterruptedException {
        MainActivity main = main(section);
        ListView list = list(main);
        // The expected row counts (one forwarded item, two in every other section) are what the
        // server data holds, and the tap waits until the list has them.
        waitFor(() -> list.getCount() == (section == R.id.forwarded ? 1 : 2));
        list.performItemClick(row(list, position), position, 0);
        // Builds the viewer from the Intent that the tap started, so the viewer receives exactly
        // the extras the list sent.
        return start(viewer, shadowOf(main).getNextStartedActivity());
    }

    private View page(FragmentActivity activity, int position) {
        // Relies on FragmentPagerAdapter's tag "android:switcher:<pager id>:<position>". A page
        // the pager has not created gives null here, and getView then throws NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    @Test
    public void messageBodyIsFetchedOnceStoredAndShownWithItsAttachments() throws Exception {
        MessageViewActivity viewer = open(R.id.inbox, 1, MessageViewActivity.class);
        // Tapping row 1 must open the pager at item 1, not at its first page.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        View page = page(viewer, 1);
        assertEquals("Welcome", text(page, R.id.subject));
        // The body is fetched after the page appears, so the test waits for the text before it
        // checks the text and the attachments.
        waitFor(() -> text(page, R.id.message).equals("Welcome to Messages"));
        assertEquals("Welcome to Messages", text(page, R.id.message));
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.layout)).getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fwd).getVisibility());
        // The forward button shows only on page 1 here and stays hidden on page 0.
        assertEquals(View.GONE, page(viewer, 0).findViewById(R.id.fwd).getVisibility());
        // The database keeps the fetched HTML with its tags, while the page shows the plain text
        // "Welcome to Messages".
        assertTrue(MessageDatabase.getInstance(app).getMessage("m1").getMsg().contains("<b>Messages</b>"));

        page.findViewById(R.id.fwd).performClick();
        Intent forward = shadowOf(viewer).getNextStartedActivity();
        assertEquals("m1", forward.getStringExtra("FWD_MSG"));

        // Counting GMRO_VIEW calls before the second viewer opens lets the last assert prove that
        // the body then came from the database, with no new fetch.
        long fetched = count("GMRO_VIEW");
        MessageViewActivity again = start(MessageViewActivity.class, with(MessageViewActivity.class, "Message", "m1"));
        // settle lets any pending work finish, so a late fetch would have shown up in the count.
        settle();
        assertEquals("Welcome to Messages", text(page(again, 1), R.id.message));
        assertEquals(fetched, count("GMRO_VIEW"));
    }

    /** The host ends the first queued download with the status given, and says so. */
    private void finish(DownloadManager downloads, int status) throws InterruptedException {
        // Scans request ids upward from 0 to the first one queued. At least one download must be
        // queued first, or this loop never ends.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null)
            id++;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Gives the request a local file named report.pdf under external storage.
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "report.pdf")));
        shadowOf(request).setStatus(status);
        // Sends the broadcast that DownloadManager sends when a download ends, carrying the id
        // found above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
    }

    @Test
    public void failedDownloadCanBeQueuedAgain() throws Exception {
        MessageViewActivity viewer = open(R.id.inbox, 1, MessageViewActivity.class);
        LinearLayout attachments = (LinearLayout) page(viewer, 1).findViewById(R.id.layout);
        waitFor(() -> attachments.getChildCount() == 2);
        View download = attachments.getChildAt(0).findViewById(R.id.download);
        download.performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first tap queued one request, and finish ends it as failed.
        finish(downloads, DownloadManager.STATUS_FAILED);
        download.performClick();
        // After a failure the same tap is accepted again, unlike a second tap while the download
        // is still queued, which gives "file already in download queue".
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        // Two requests in total: the failed one and the new one.
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void failedBodyFetchStopsTheSpinner() throws Exception {
        // Visits the notification and forwarded sections while the server still answers, so their
        // rows are loaded before server.stop().
        MainActivity main = main(R.id.notifications);
        waitFor(() -> list(main).getCount() == 2 && text(row(list(main), 0), R.id.subject).equals("New canteen menu"));
        shadowOf(main).clickMenuItem(R.id.forwarded);
        waitFor(() -> list(main).getCount() == 1);
        // From here every body fetch fails, and each viewer below must still hide its spinner.
        server.stop();
        assertEquals(View.GONE, spinnerOnceFetched(MessageViewActivity.class, "m2"));
        assertEquals(View.GONE, spinnerOnceFetched(NotificationActivity.class, "n2"));
        assertEquals(View.GONE, spinnerOnceFetched(ForwardMessageViewActivity.class, "f1"));
    }

    private <T extends FragmentActivity> int spinnerOnceFetched(Class<T> viewer, String id) throws InterruptedException {
        // Starts the viewer directly with the "Message" extra and takes page 0's progress bar.
        View spinner = page(start(viewer, with(viewer, "Message", id)), 0).findViewById(R.id.progressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        // The visibility is read again after the wait, so the caller's assert shows the actual
        // state.
        return spinner.getVisibility();
    }

    @Test
    public void attachmentDownloadsOnceThenOpensByItsExtension() throws Exception {
        MessageViewActivity viewer = open(R.id.inbox, 1, MessageViewActivity.class);
        LinearLayout attachments = (LinearLayout) page(viewer, 1).findViewById(R.id.layout);
        waitFor(() -> attachments.getChildCount() == 2);
        View pdf = attachments.getChildAt(0);
        assertEquals("report.pdf", text(pdf, R.id.attachment_title));
        pdf.findViewById(R.id.download).performClick();
        // The second tap comes while the first request is still queued, so it must not queue
        // another.
        pdf.findViewById(R.id.download).performClick();
        assertEquals("file already in download queue", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Ends the download successfully. The app then records it under the attachment's URL and
        // opens the file.
        finish(downloads, DownloadManager.STATUS_SUCCESSFUL);
        assertNotNull(MessageDatabase.getInstance(app).getDownload("http://files.example/docs/report.pdf"));
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type follows the .pdf extension, and the file is handed over through a content:
        // URI rather than a file path.
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());

        // A third tap opens the stored download with no new request, so the count stays at 1.
        pdf.findViewById(R.id.download).performClick();
        assertEquals("application/pdf", shadowOf(viewer).getNextStartedActivity().getType());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Records data.bin as already downloaded, so tapping the second attachment goes straight
        // to opening it.
        MessageDatabase.getInstance(app).saveDownload("http://files.example/docs/data.bin", "file:///sdcard/data.bin");
        attachments.getChildAt(1).findViewById(R.id.download).performClick();
        // Opening the .bin file ends in the toast "Unable to open the file" rather than in a
        // viewer.
        assertEquals("Unable to open the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationBodyIsFetchedAndPagingMarksRead() throws Exception {
        NotificationActivity viewer = open(R.id.notifications, 1, NotificationActivity.class);
        assertEquals("Notification Message", viewer.getTitle().toString());
        View page = page(viewer, 1);
        waitFor(() -> text(page, R.id.message).equals("The office is closed on Friday."));
        assertEquals("The office is closed on Friday.", text(page, R.id.message));
        // The notification body is stored as fetched, with its <p> tags, while the page shows it
        // as plain text.
        assertEquals("<p>The office is closed on Friday.</p>", MessageDatabase.getInstance(app).getNotifyMessages().stream()
                .filter(m -> m.getMsgId().equals("n1")).findFirst().get().getMsg());
        // Opening n1 marked it read, leaving one unread notification.
        assertEquals(1, MessageDatabase.getInstance(app).countUnreadNotifications());

        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(0);
        // Paging to item 0 marks that notification read as well, so none stay unread.
        assertEquals(0, MessageDatabase.getInstance(app).countUnreadNotifications());
    }

    @Test
    public void forwardedMessageShowsRecipientAndFetchedBody() throws Exception {
        ForwardMessageViewActivity viewer = open(R.id.forwarded, 0, ForwardMessageViewActivity.class);
        View page = page(viewer, 0);
        // The forwarded page prefixes the subject with "Fwd: ", shows "You" as the sender and
        // prints the recipient as "to <address>".
        assertEquals("Fwd: Quarterly figures", text(page, R.id.subject));
        assertEquals("You", text(page, R.id.from));
        assertEquals("to bob@example.com", text(page, R.id.me));
        waitFor(() -> text(page, R.id.message).equals("Figures attached."));
        assertEquals("Figures attached.", text(page, R.id.message));
        // The fetched body is stored with its HTML tags in the forwarded messages table.
        assertEquals("<p>Figures attached.</p>", MessageDatabase.getInstance(app).getFwdMessages().get(0).getMsg());
    }

    private void send(ForwardActivity forward, String address) {
        ((android.widget.EditText) forward.findViewById(R.id.to)).setText(address);
        // Sending goes through the menu item, which reads the To field filled just above.
        shadowOf(forward).clickMenuItem(R.id.action_send);
    }

    @Test
    public void forwardChecksTheAddressThenPostsToTheServer() throws Exception {
        MessageViewActivity viewer = open(R.id.inbox, 1, MessageViewActivity.class);
        // Waits until m1's body has been fetched, so the forward screen has the message text to
        // show.
        waitFor(() -> text(page(viewer, 1), R.id.message).length() > 0);
        ForwardActivity forward = start(ForwardActivity.class, with(ForwardActivity.class, "FWD_MSG", "m1"));
        // The forward screen writes its prefix as "Fwd :", unlike the forwarded page's "Fwd: ".
        assertEquals("Fwd :Welcome", text(forward.getWindow().getDecorView(), R.id.subject));
        assertEquals("Welcome to Messages", text(forward.getWindow().getDecorView(), R.id.message));
        // The forward screen lists the same two attachments as the message.
        assertEquals(2, ((LinearLayout) forward.findViewById(R.id.layout)).getChildCount());

        send(forward, "");
        assertEquals("Email id should not be empty...", ShadowToast.getTextOfLatestToast());
        send(forward, "bob");
        assertEquals("Please enter valid email id...", ShadowToast.getTextOfLatestToast());
        // The empty and malformed addresses were refused on the device, since no GMDIAL_FORWARD
        // call reached the server.
        assertEquals(0, count("GMDIAL_FORWARD"));
        send(forward, "carol@example.com");
        // A valid address posts the forward, and the screen closes once the server answers.
        waitFor(() -> forward.isFinishing());
        assertEquals("Message forwarded", ShadowToast.getTextOfLatestToast());
        // The address travels to the server as the G_EMAILID form field.
        assertTrue(call("GMDIAL_FORWARD").contains("G_EMAILID=carol@example.com"));
    }

    @Test
    public void notificationForwardGoesToTheInfoEndpoint() throws Exception {
        NotificationActivity viewer = open(R.id.notifications, 1, NotificationActivity.class);
        waitFor(() -> text(page(viewer, 1), R.id.message).length() > 0);
        page(viewer, 1).findViewById(R.id.fwd).performClick();
        // Starts the forward screen from the Intent that the notification page's forward button
        // produced.
        ForwardActivity forward = start(ForwardActivity.class, shadowOf(viewer).getNextStartedActivity());
        send(forward, "carol@example.com");
        waitFor(() -> forward.isFinishing());
        // A forwarded notification is posted to GMDIAL_INFOFORWARD with its own id, while inbox
        // messages go to GMDIAL_FORWARD.
        assertTrue(call("GMDIAL_INFOFORWARD").contains("G_MSGID=n1"));
    }
}

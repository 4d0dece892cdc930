/*
 * Pages through every stored message with the newest first, opening on the one whose id came in
 * the "Message" extra, and handles attachment downloads for its fragments. Downloads go through
 * the system DownloadManager. downloadIds and downloadUrls are parallel lists, so one pending
 * download has the same index in both. The receiver, registered in onCreate and unregistered in
 * onDestroy, matches each finished download, stores its local URI in the database, opens it and
 * drops the pair. openAttachment maps the extension to a MIME type, and launchViewIntent starts a
 * viewer or falls back to a store search.
 */
package app.vvs.com.message;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import app.messages.Message;
import app.messages.R;
import app.messages.db.MessageDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageViewActivity extends AppCompatActivity {

    /**
     * Replaced and sorted in onCreate; fragments read it by index through getMessage.
     */
    ArrayList<Message> messages = new ArrayList<Message>();
    DownloadManager downloadManager ;
    /**
     * Kept parallel with downloadUrls: downloadAttachment appends to both, and the receiver
     * removes the same index from both.
     */
    ArrayList<Long> downloadIds = new ArrayList<Long>();
    ArrayList<String> downloadUrls = new ArrayList<String>();
    int currentIndex;
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra gives 0, which is never in the list, so such a broadcast is
                // ignored.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Broadcasts for downloads this activity did not start are ignored.
                if(downloadIds.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    int position = downloadIds.indexOf(downloadId);
                    // check download success
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String attachmentLink = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            MessageDatabase.getInstance(MessageViewActivity.this).saveDownload(downloadUrls.get(position), attachmentLink);
                            // The original URL's extension, not the local file name, decides how
                            // the file is opened.
                            openAttachment(attachmentLink, downloadUrls.get(position));
                        }
                    }
                    // The cursor is closed and the pair removed whatever the status, so a failed
                    // download can be started again.
                    c.close();
                    downloadIds.remove(position);
                    downloadUrls.remove(position);
                }
            }
        }
    };

    private void launchViewIntent(final Context context, Uri uri, String mimeType) {
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                uri = FileProvider.getUriForFile(
                        this,
                        "com.freshdesk.helpdesk.provider",
                        new File(uri.getPath()));
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mimeType);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://search?q=" + mimeType);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void openAttachment(String url, String name){
        String mime = "";
        try{
            String extension = name.substring(name.lastIndexOf(".")+1);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")){
                intent.setDataAndType(Uri.parse(url), "image/*");
                mime = "image/*";
            }

            else if (extension.equalsIgnoreCase("pdf")){
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                mime = "application/pdf";
            }

            else if (extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("doc")){
                intent.setDataAndType(Uri.parse(url), "application/msword");
                mime = "application/msword";
            }

            else if (extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls")){
                intent.setDataAndType(Uri.parse(url), "application/vnd.ms-excel");
                mime = "application/vnd.ms-excel";
            }

            else if (extension.equalsIgnoreCase("zip")){
                intent.setDataAndType(Uri.parse(url), "application/zip");
                mime = "application/zip";
            }

            else if (extension.equalsIgnoreCase("txt") ){
                intent.setDataAndType(Uri.parse(url), "text/plain");
                mime = "text/*";
            }

            if (!mime.isEmpty())
                launchViewIntent(MessageViewActivity.this, Uri.parse(url), mime);
            else
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();

        }catch (Exception e){
            // mime is still empty here if the exception came before any branch matched, so the
            // search then carries no type.
            Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri marketUri = Uri.parse("market://search?q=" + mime);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Returns false when the URL is already pending. Otherwise the URL is appended first and the
     * enqueued id second, so both land at the same index.
     */
    public boolean downloadAttachment(String url){
        if(this.downloadUrls.contains(url)) {
            return false;
        }else {
            Toast.makeText(MessageViewActivity.this, "Download started...", Toast.LENGTH_LONG).show();
            downloadUrls.add(url);
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloadIds.add(downloadManager.enqueue(request));
            return true;
        }

    }

    Message getMessage(int position){
        return messages.get(position);
    }

    /**
     * Builds one fragment per message when constructed, and getCount also reads messages.size(),
     * so the two agree only while the list is unchanged.
     */
    class MessagePagerAdapter extends FragmentPagerAdapter{

        ArrayList<MessageFragment> fragments = new ArrayList<MessageFragment>();

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < messages.size(); i++) {
                fragments.add(MessageFragment.newInstance(i, ""));
            }
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);

        }

        @Override
        public int getCount() {
            return messages.size();
        }
    }

    /**
     * The toolbar up arrow behaves exactly like back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        messages = MessageDatabase.getInstance(this).getMessages();
        String messageId = getIntent().getStringExtra("Message");

        // newest first
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message msg1, Message msg2) {
                return Long.compare(msg2.getTimestamp(), msg1.getTimestamp());
            }
        });

        // Counts the messages before the match. With no match, or no extra, the count equals the
        // list size, and ViewPager clamps it to the last page.
        currentIndex = 0;

        for (Message m : messages){
            if (m.getMsgId().equals(messageId)){
                break;
            }
            currentIndex += 1;
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);

        viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        // The page listener is added after this call, so this first page is marked read by its
        // fragment rather than by onPageSelected.
        viewPager.setCurrentItem(currentIndex);

        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Message m = getMessage(position);
                MessageDatabase.getInstance(MessageViewActivity.this).markRead(m.getMsgId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once unregistered, downloads that finish later are not saved to the database or opened.
        unregisterReceiver(downloadReceiver);
    }
}

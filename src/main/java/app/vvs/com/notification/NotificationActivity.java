/*
 * Pages through all stored notification messages, newest first, starting at the message whose id
 * arrives in the "Message" extra, and marks each newly selected page as read. It also serves the
 * fragments' attachment downloads. startDownload queues a URL with the system DownloadManager and
 * records the URL and download id at the same index of two parallel lists. The receiver,
 * registered in onCreate and unregistered in onDestroy, matches each completed id, stores the
 * local URI in the database and opens it. openDocument picks a MIME type from the remote URL's
 * extension, and openFile launches a viewer, falling back to a store search.
 */
package app.vvs.com.notification;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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

public class NotificationActivity extends AppCompatActivity {
    /**
     * Sorted in onCreate before the pager is built; fragments reach entries by position through
     * getMessage, so this order defines the page positions.
     */
    ArrayList<Message> messages = new ArrayList<>();
    int currentIndex;
    DownloadManager downloadManager;
    /**
     * Parallel lists: the id at index k belongs to the URL at index k. startDownload appends to
     * both and the receiver removes from both, which keeps the pairs aligned.
     */
    ArrayList<Long>downloadIds = new ArrayList<>();
    ArrayList<String> downloadUrls = new ArrayList<>();
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Defaults to 0 if the extra is absent; ids not started by this activity fail the
                // contains check and are ignored.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloadIds.contains(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // Filtered by a single id, the cursor holds at most one row.
                    Cursor c = downloadManager.query(query);
                    int index = downloadIds.indexOf(downloadId);
                    // If the row is gone nothing is opened, but the pair is still dropped below.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // Saved under the remote URL, so a later tap on the same attachment
                            // finds it through getDownload and opens it without downloading again.
                            MessageDatabase.getInstance(NotificationActivity.this).saveDownload(downloadUrls.get(index),uriString);
                            openDocument(uriString, downloadUrls.get(index));
                        }
                    }
                    c.close();
                    // Whatever the status, the download is over: the pair is dropped so the URL can
                    // be queued again. index is an int, so this is List.remove(int) by position, not
                    // remove(Object) by value, and both lists drop the same slot.
                    downloadIds.remove(index);
                    downloadUrls.remove(index);
                }
            }
        }
    };
      private void openFile(Context context, Uri uri, String contentType) {
        if (uri != null) {
            Uri contentPath = uri;
            if ("file".equals(contentPath.getScheme())) {
                File file = new File(contentPath.getPath());
                contentPath = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", file);
            }
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(contentPath, contentType);
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://search?q=" + contentType);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException et) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Chooses the MIME type from the extension of the remote url, not of urlLocal; for
     * ".../a.docx" it is "application/msword". An extension outside the listed ones leaves mime
     * empty and only shows a toast.
     */
    public void openDocument(String urlLocal, String url){
        String mime = "";
        try {
                    String extension = url.substring(url.lastIndexOf(".")+1);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if(extension.equalsIgnoreCase("png")||extension.equalsIgnoreCase("jpg")||extension.equalsIgnoreCase("jpeg")){
                        //image
                        intent.setDataAndType(Uri.parse(urlLocal), "image/*");
                        mime = "image/*";
                    }else if(extension.equalsIgnoreCase("pdf")){
                        //pdf
                        intent.setDataAndType(Uri.parse(urlLocal), "application/pdf");
                        mime = "application/pdf";
                    }else if(extension.equalsIgnoreCase("docx")||extension.equalsIgnoreCase("doc")){
                        //word
                        intent.setDataAndType(Uri.parse(urlLocal), "application/msword");
                        mime = "application/msword";
                    }else if(extension.equalsIgnoreCase("xlsx")||extension.equalsIgnoreCase("xls")){
                        //excel
                        intent.setDataAndType(Uri.parse(urlLocal), "application/vnd.ms-excel");
                        mime = "application/vnd.ms-excel";
                    }else if(extension.equalsIgnoreCase("zip")){
                        intent.setDataAndType(Uri.parse(urlLocal), "application/zip");
                        mime = "application/zip";
                    }else if(extension.equalsIgnoreCase("txt")){
                        intent.setDataAndType(Uri.parse(urlLocal), "text/plain");
                        mime = "text/*";
                    }
                    if(!mime.isEmpty())
                    openFile(this, Uri.parse(urlLocal),mime);
                    else
                        Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();


        } catch (Exception e) {
            Toast.makeText(this,"Please download the app to open this file", Toast.LENGTH_LONG).show();
            Uri marketUri = Uri.parse("market://search?q=" + mime);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException ee) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Returns false without queuing if the URL is already pending. A URL stays pending from here
     * until the receiver handles its completion, whatever the outcome. URL and id are appended in
     * the same call, so they share an index.
     */
    public boolean startDownload(String url){
        if(downloadUrls.contains(url))
            return false;
        else{
            Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
            downloadUrls.add(url);
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            downloadIds.add(downloadManager.enqueue(request));
            return true;
        }
    }
    /**
     * No bounds check: a position outside the list throws IndexOutOfBoundsException.
     */
    Message getMessage(int position){
        return messages.get(position);
    }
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
            setTitle("Notification Message");

        messages = MessageDatabase.getInstance(this).getNotifyMessages();
        Collections.sort(messages,new Comparator<Message>() {
            // newest first
            @Override
            public int compare(Message m1, Message m2) {
                // Returns only the sign of the long difference; casting the difference to int
                // could overflow and flip the order.
                long diff = m2.getTimestamp() - m1.getTimestamp();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        // NotificationList sets this to the tapped message's id.
        String messageId = getIntent().getStringExtra("Message");

        int index = 0;

        // Linear search for the requested id. If none matches, index ends equal to the list size
        // and ViewPager clamps it to the last page.
        for(Message message : messages){
            if(message.getMsgId().equals(messageId))
                break;
            index++;
        }
        currentIndex = index;
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(currentIndex);
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Added after setCurrentItem, so the starting page does not pass through this listener;
        // NotificationList marks that message read before launching.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Message message = getMessage(i);

                    MessageDatabase.getInstance(NotificationActivity.this).markNotifyRead(message.getMsgId());

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }
    /**
     * Builds one fragment per message up front, each with its list position. FragmentPagerAdapter
     * calls getItem only when no fragment for that position is already in the FragmentManager.
     */
    class MessagePagerAdapter extends FragmentPagerAdapter {
        ArrayList<MessageFragment> fragments = new ArrayList<MessageFragment>();
        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i = 0;i < messages.size();i++){
                fragments.add(MessageFragment.newInstance(i,""));
            }
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        @Override
        public int getCount() {
            // Matches fragments.size() because both come from the same list at construction.
            return messages.size();
        }
    }
}

/*
 * Shows all forwarded messages in a swipeable pager, newest first, opening at the message whose id
 * came in the Message extra. Each page is a ForwardMessageFragment that reads its message through
 * getMessage and calls downloadAttachment or openFile from its download buttons.
 * downloadAttachment queues a file with the platform DownloadManager and records the download id
 * and URL at the same index of two parallel lists. The receiver registered in onCreate matches
 * each completion by id, saves the local URI in the database, opens the file and drops both list
 * entries; it is unregistered in onDestroy.
 */
package app.vvs.com.forward;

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

public class ForwardMessageViewActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the database list and sorted newest first; page positions index into
     * it.
     */
    ArrayList<Message> messages = new ArrayList<>();
    DownloadManager downloadManager;
    /**
     * Parallel to pendingUrls: entry i of each list belongs to the same download, so both are
     * appended and removed together.
     */
    ArrayList<Long> downloadIds = new ArrayList<>();
    ArrayList<String> pendingUrls = new ArrayList<>();
    /**
     * Position of the requested message after sorting; the pager opens there.
     */
    int currentIndex;
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing; completions for downloads not queued
                // here fail the contains check and are ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(downloadIds.contains(id)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // contains and indexOf box the long id and compare by value; index is an int,
                    // so the remove calls below drop entries by position.
                    int index = downloadIds.indexOf(id);
                    if(c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download is saved and opened; the stored pair lets a
                        // later click open the file without downloading again.
                        if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uri =c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            MessageDatabase.getInstance(ForwardMessageViewActivity.this).saveDownload(pendingUrls.get(index),uri);
                            openFile(uri, pendingUrls.get(index));
                        }
                    }
                    c.close();
                    // A download that did not succeed is dropped too, so its url can be queued again.
                    downloadIds.remove(index);
                    pendingUrls.remove(index);
                }
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Starts a viewer for the file; if no app handles the type, it opens a store search for the
     * MIME type and shows a toast when even that can't start.
     */
    private void openFileUri(Context context, Uri filePath, String mimeType) {
        if (filePath != null) {
            Uri contentPath;

            // file:// uris are shared through the FileProvider
            if ("file".equals(filePath.getScheme())) {
                contentPath = FileProvider.getUriForFile(this, "com.freshdesk.helpdesk.provider", new File(filePath.getPath()));
            } else {
                contentPath = filePath;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentPath, mimeType);
            // Grants the receiving app read access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(ForwardMessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
                // A market: search URI built from the MIME type.
                Uri uri = Uri.parse("market://search?q=" + mimeType);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ForwardMessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps the URL's extension to a MIME type and hands the local file to openFileUri; e.g.
     * "a/b.XLSX" maps to the Excel type.
     */
    public void openFile(String localFile, String url) {
        String mimeType = "";

        try {
            // Compared without regard to case, like the icon choice in the fragment; an unlisted
            // extension leaves mimeType empty and shows a toast instead.
            String extension = url.substring(url.lastIndexOf(".") + 1);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                intent.setDataAndType(Uri.parse(localFile), "image/*");
                mimeType = "image/*";
            } else if (extension.equalsIgnoreCase("pdf")) {
                intent.setDataAndType(Uri.parse(localFile), "application/pdf");
                mimeType = "application/pdf";
            } else if (extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("doc")) {
                intent.setDataAndType(Uri.parse(localFile), "application/msword");
                mimeType = "application/msword";
            } else if (extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls")) {
                intent.setDataAndType(Uri.parse(localFile), "application/vnd.ms-excel");
                mimeType = "application/vnd.ms-excel";
            } else if (extension.equalsIgnoreCase("zip")) {
                intent.setDataAndType(Uri.parse(localFile), "application/zip");
                mimeType = "application/zip";
            } else if (extension.equalsIgnoreCase("txt")) {
                intent.setDataAndType(Uri.parse(localFile), "text/plain");
                mimeType = "text/*";
            }

            // Only mimeType is passed on; openFileUri builds its own intent from the parsed local
            // file.
            if (!mimeType.isEmpty()) {
                openFileUri(this, Uri.parse(localFile), mimeType);
            } else {
                Toast.makeText(this, "Unable to open the file", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(ForwardMessageViewActivity.this, "Please download the app to open this file", Toast.LENGTH_LONG).show();
            // Any exception leads to a store search with whatever mimeType was set before it,
            // which may still be empty.
            Uri uri = Uri.parse("market://search?q=" + mimeType);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(ForwardMessageViewActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Queues a download for the URL unless the same URL is already pending; then it returns false
     * and queues nothing.
     */
    public boolean downloadAttachment(String url) {
        if(pendingUrls.contains(url))
            return false;
        Toast.makeText(ForwardMessageViewActivity.this, "Download started...", Toast.LENGTH_LONG).show();
        // The URL and, after enqueue, its id are each appended once, so the two lists stay aligned
        // at the same index.
        pendingUrls.add(url);
        downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request( Uri.parse(url));
        long id = downloadManager.enqueue(request);
        downloadIds.add(id);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fwd_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Loaded fresh on each onCreate; the pager adapter sizes itself from this list, so it is
        // sorted before the adapter is built.
        messages = MessageDatabase.getInstance(this).getFwdMessages();
        String messageId = getIntent().getStringExtra("Message");
        Collections.sort(messages, new Comparator<Message>() {
            public int compare(Message r1, Message r2) {
                // newest first
                long t1 = r1.getTimestamp();
                long t2 = r2.getTimestamp();
                // t1 = 200 and t2 = 100 gives -1, so the newer r1 sorts first; equal timestamps
                // give 0.
                return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);
            }
        });

        // If no id matches, or the extra is absent, index ends at messages.size(); ViewPager
        // clamps an out-of-range item to the last page.
        int index = 0;
        for (Message message : messages) {
            if (message.getMsgId().equals(messageId))
                break;
            index++;
        }

        currentIndex = index;
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        ForwardPagerAdapter pagerAdapter = new ForwardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);

        // Registered here and unregistered in onDestroy, so completions are handled only while
        // this activity exists.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Returns the shared Message object, so changes a fragment makes to it show up in this list.
     */
    Message getMessage(int index) {
        return messages.get(index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates every page's fragment up front, one per message with its list position; getCount
     * reads the list size, which equals the fragment count because messages is assigned before the
     * adapter is built.
     */
    class ForwardPagerAdapter extends FragmentPagerAdapter {
        ArrayList<ForwardMessageFragment> fragments = new ArrayList<>();
        public ForwardPagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i=0;i<messages.size();i++) {
                fragments.add(ForwardMessageFragment.newInstance(i, ""));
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
}

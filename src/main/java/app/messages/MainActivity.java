/*
 * Runs one ListView and SwipeRefreshLayout for four sections, and the section field records which
 * one is showing as a menu item id. onCreate registers the refresh receiver and passes the launch
 * intent to handle, which picks a section through showSection; later broadcasts and menu choices
 * take the same path. Inbox and Forwarded first show their stored rows through showMessages,
 * sorted by timestamp. fetchMessages then asks the server and redraws only when it stored a new
 * row and the same section is still showing. Notifications and Audio are handed to their
 * controllers, which are built on entering the section and reloaded when it is chosen again; the
 * menu titles carry unread counts read from the database each time the menu is invalidated.
 */
package app.messages;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.messages.db.MessageDatabase;
import app.vvs.com.audio.AudioListController;
import app.vvs.com.forward.ForwardMessageViewActivity;
import app.vvs.com.login.LoginActivity;
import app.vvs.com.message.MessageViewActivity;
import app.vvs.com.notification.NotificationActivity;
import app.vvs.com.notification.NotificationList;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;
import app.vvs.com.util.TokenUpdater;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: one list that shows the inbox, the forwarded messages, the notifications or the
 * audio list, chosen from the options menu. A REFRESHINBOX broadcast reloads it while it exists.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it can be read without an instance; onCreate sets it and onDestroy clears it, so
     * with two instances it follows whichever changed it last.
     */
    public static boolean isRunning;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    /**
     * showMessages replaces this together with a new adapter built on the same list, so a click
     * position always indexes the rows on screen.
     */
    ArrayList<Message> messages = new ArrayList<>();
    NotificationList notificationList;
    AudioListController audioList;
    /**
     * Menu item id of the section on screen; it stays 0 until the first showSection, which no
     * resource id equals, so the first call is never taken as a repeat.
     */
    int section;
    /**
     * Passes false for atStart, so a broadcast only switches the section and never starts
     * NotificationActivity; an intent with "fromNotification" can still open the pending message.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handle(intent, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        listView = (ListView) findViewById(R.id.listView);

        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(refreshReceiver, new IntentFilter("app.ndrosms.com.REFRESHINBOX"));
        isRunning = true;
        // Built only for what its constructor does; the instance is not kept.
        new TokenUpdater(this);
        // Comes after the views are found, because showSection hands listView and refreshLayout to
        // the list code.
        handle(getIntent(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads done in other screens change the unread counts, so the menu is rebuilt here and
        // onPrepareOptionsMenu reads them again.
        supportInvalidateOptionsMenu();
    }

    /**
     * "Notificaion" shows the notifications, and at start opens the one it names; otherwise the
     * inbox shows, and "fromNotification" opens the one pending message, if any.
     */
    void handle(Intent intent, boolean atStart) {
        // The extra's value is a notification id passed on as "Message"; e.g. "n2" starts
        // NotificationActivity with Message "n2", but only when atStart is true.
        if (intent.hasExtra("Notificaion")) {
            showSection(R.id.notifications);
            if (atStart) {
                Intent i = new Intent(this, NotificationActivity.class);
                i.putExtra("Message", intent.getStringExtra("Notificaion"));
                startActivity(i);
            }
        } else {
            showSection(R.id.inbox);
            String messageId = Prefs.getNotificationId(this);
            // Only the presence of "fromNotification" counts, not its value; an empty stored id
            // opens nothing and leaves just the inbox.
            if (intent.hasExtra("fromNotification") && !messageId.isEmpty()) {
                Intent i = new Intent(this, MessageViewActivity.class);
                i.putExtra("Message", messageId);
                startActivity(i);
            }
        }
    }

    /** A section shown again reads its list anew and asks the server for more. */
    void showSection(int id) {
        // Computed before section is overwritten. A reload relies on the controller built by the
        // earlier call with the same id: Notifications then Notifications reloads, but
        // Notifications, Inbox, Notifications builds a new NotificationList. For the message
        // sections it makes no difference.
        boolean again = id == section;
        section = id;
        setTitle(getTitleOf(id));
        if (id == R.id.notifications) {
            if (again)
                notificationList.reload();
            else
                notificationList = new NotificationList(this, listView, refreshLayout);
        } else if (id == R.id.audio) {
            if (again)
                audioList.reload();
            else
                audioList = new AudioListController(this, listView, refreshLayout);
        } else {
            // Stored rows appear first, then the server reply adds any new ones.
            showMessages();
            fetchMessages();
        }
    }

    String getTitleOf(int id) {
        // Any id not matched here, the inbox's included, is titled as the inbox.
        if (id == R.id.forwarded) return getString(R.string.forwarded);
        if (id == R.id.notifications) return getString(R.string.notifications);
        if (id == R.id.audio) return getString(R.string.audio);
        return getString(R.string.inbox);
    }

    /** The inbox or the forwarded messages as stored, newest first. */
    void showMessages() {
        // Captured as final for the listeners below; each showMessages replaces them, so they
        // always match the section that built them.
        final boolean forwarded = section == R.id.forwarded;
        MessageDatabase db = MessageDatabase.getInstance(this);
        messages = forwarded ? db.getFwdMessages() : db.getMessages();
        // Rows compare by timestamp descending, e.g. 200 before 100; a row whose timestamp is 0
        // sorts to the end.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                // newest first
                return Long.compare(m2.getTimestamp(), m1.getTimestamp());
            }
        });
        listView.setAdapter(new MessageAdapter(messages, this, forwarded));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Message message = messages.get(i);
                Intent intent = new Intent(MainActivity.this, forwarded ? ForwardMessageViewActivity.class : MessageViewActivity.class);
                intent.putExtra("Message", message.getMsgId());
                // Only inbox rows carry a read status: the in-memory row, the database row and the
                // adapter are updated before the viewer starts, so the bold sender clears at once.
                if (!forwarded) {
                    message.setReadStatus(1);
                    MessageDatabase.getInstance(MainActivity.this).markRead(message.getMsgId());
                    ((MessageAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
                startActivity(intent);
            }
        });
        // A pull only refetches; the list redraws only if the reply stores something new.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchMessages();
            }
        });
        // Counts may have changed with the reload, so the menu titles are refreshed.
        supportInvalidateOptionsMenu();
    }

    /** Stores the summaries that the server holds and the database lacks, then shows them. */
    void fetchMessages() {
        // Taken from the section at request time; the reply checks section again further down,
        // since the user may have moved on.
        final boolean forwarded = section == R.id.forwarded;
        HashMap<String, String> params = new HashMap<String, String>();
        // Credentials stored at login, sent with every list request along with the device id and
        // the package name.
        params.put("G_PIN", Prefs.getUserPin(this));
        params.put("G_DEVICE", ServerApi.getDeviceId(this));
        params.put("G_PASS", Prefs.getUserPass(this));
        params.put("G_USERNAME", Prefs.getUserName(this));
        params.put("app_name", getPackageName());
        String code = Prefs.getActivationCode(this);
        // Both the success and the error listener turn the spinner off.
        refreshLayout.setRefreshing(true);
        new RequestSender().sendRequest(this, false, forwarded ? ServerApi.buildForwardListUrl(code) : ServerApi.buildListUrl(code), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                refreshLayout.setRefreshing(false);
                try {
                    // Set when an insert reports a new row; a reply holding only known rows leaves
                    // the screen as it is.
                    boolean inserted = false;
                    JSONArray items = new JSONArray(response);
                    MessageDatabase db = MessageDatabase.getInstance(MainActivity.this);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = new JSONObject(items.getString(i));
                        // FW "YES" becomes 1 and anything else 0; the body is stored as "". A
                        // missing key or a non-integer READSTATUS throws JSONException, which ends
                        // the loop: rows inserted before it stay in the database but the list is
                        // not redrawn.
                        if (forwarded ? db.insertFwdMessage(o.getString("COMPOSEID"), o.getString("MSGID"), o.getString("FROM"), "",
                                o.getString("sub"), o.getString("date"), o.getString("time"), o.getString("fwd_name"))
                                : db.insertMessage(o.getString("COMPOSEID"), o.getString("MSGID"), o.getString("FROM"), "",
                                o.getString("sub"), o.getString("date"), o.getString("time"),
                                o.getString("FW").equals("YES") ? 1 : 0, o.getInt("READSTATUS")))
                            inserted = true;
                    }
                    // E.g. an inbox fetch whose reply arrives after the user opened Forwarded
                    // stores its rows but doesn't redraw; they show the next time the inbox is
                    // shown.
                    if (inserted && section == (forwarded ? R.id.forwarded : R.id.inbox))
                        showMessages();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is stored on error; the list keeps its stored rows.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MessageDatabase db = MessageDatabase.getInstance(this);
        // Titles read like "Inbox (1)"; the counts come from the database each time the menu is
        // prepared.
        menu.findItem(R.id.inbox).setTitle(getString(R.string.inbox) + " (" + db.countUnreadMessages() + ")");
        menu.findItem(R.id.notifications).setTitle(getString(R.string.notifications) + " (" + db.countUnreadNotifications() + ")");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item id is taken as a section; an id that is none of the four shows the
        // stored inbox under the inbox title.
        if (item.getItemId() == R.id.logout)
            showLogoutDialog();
        else
            showSection(item.getItemId());
        return true;
    }

    private void showLogoutDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_logout);
        // Widens the dialog to the screen width; its height follows the content.
        dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dlg.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                Prefs.clearPreservingUserAndFcm(MainActivity.this);
                MessageDatabase.getInstance(MainActivity.this).resetTables();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                // Finishing removes this screen from the back stack, so Back from the login screen
                // doesn't return here.
                finish();
            }
        });
        dlg.show();
    }
}

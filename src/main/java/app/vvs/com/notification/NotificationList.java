/*
 * Drives MainActivity's notification ListView. It shows the messages stored in the database,
 * newest first, refreshes them from the server on construction and on pull-to-refresh, and opens
 * NotificationActivity for a tapped message. loadMessages is asynchronous, so the constructor
 * first displays the stored rows, and the response replaces the adapter only when it inserted at
 * least one new row. reload repeats the same pair: show the database at once, then fetch.
 */
package app.vvs.com.notification;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.messages.MainActivity;
import app.messages.Message;
import app.messages.MessageAdapter;
import app.messages.db.MessageDatabase;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList {
    /**
     * Replaced wholesale on each reload together with the adapter; the click listener reads this
     * field at tap time, so it indexes the list the current adapter was built from.
     */
    ArrayList<Message> messages;
    MainActivity activity;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    public NotificationList(MainActivity activity, ListView listView,SwipeRefreshLayout refreshLayout){
        this.activity = activity;
        this.listView = listView;
        this.refreshLayout = refreshLayout;
        // The request is only started here; its response arrives later on the main thread, so the
        // rows read next come from the database as it stands.
        loadMessages();
        messages = MessageDatabase.getInstance(this.activity).getNotifyMessages();
        Collections.sort(messages,new Comparator<Message>() {
            // newest first
            @Override
            public int compare(Message m1, Message m2) {
                long diff = m2.getTimestamp() - m1.getTimestamp();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        listView.setAdapter(new MessageAdapter(messages,activity,false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes messages directly because the adapter was built from this same list.
                Message message = messages.get(i);

                    // Set on the object too, so notifyDataSetChanged below shows it as read
                    // without reloading.
                    message.setReadStatus(1);
                    MessageDatabase.getInstance(NotificationList.this.activity).markNotifyRead(message.getMsgId());

                Intent intent = new Intent(NotificationList.this.activity, NotificationActivity.class);
                // NotificationActivity finds its starting page by this id.
                intent.putExtra("Message",message.getMsgId());
                activity.startActivity(intent);

                    ((MessageAdapter) listView.getAdapter()).notifyDataSetChanged();

            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages();
            }
        });
    }

    /**
     * Posts the stored credentials to the info URL and inserts each returned message into the
     * database.
     */
    private void loadMessages(){
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("G_PIN", Prefs.getUserPin(activity));
        params.put("G_DEVICE", ServerApi.getDeviceId(activity));
        params.put("G_PASS", Prefs.getUserPass(activity));
        params.put("G_USERNAME", Prefs.getUserName(activity));
        params.put("app_name", activity.getPackageName());

        refreshLayout.setRefreshing(true);

        RequestSender sender = new RequestSender();
        sender.sendRequest(activity, false,
                ServerApi.buildInfoUrl(Prefs.getActivationCode(activity)), params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            // Stopped before parsing so a malformed response does not leave the
                            // indicator spinning.
                            refreshLayout.setRefreshing(false);
                            boolean inserted = false;
                            JSONArray items = new JSONArray(response);
                            MessageDatabase messageDatabase = MessageDatabase.getInstance(activity);
                            for(int i = 0 ; i < items.length();i++) {
                                // Elements are read as strings and parsed again; getString gives
                                // an object's JSON text, so both nested objects and string-encoded
                                // objects are accepted.
                                JSONObject object = new JSONObject(items.getString(i));
                                // FW "YES" is stored as 1, anything else as 0. A missing field or
                                // a non-integer READSTATUS throws JSONException, which ends the
                                // loop; rows inserted before it stay.
                                if(messageDatabase.insertNotifyMessage(object.getString("COMPOSEID"),
                                        object.getString("MSGID"), object.getString("FROM"), "",
                                        object.getString("sub"), object.getString("date"),
                                        object.getString("time"), object.getString("FW").equals("YES") ? 1 : 0, object.getInt("READSTATUS")))
                                    inserted = true;
                            }
                            // If nothing was inserted, the current adapter and its scroll position
                            // are left untouched.
                            if(inserted){
                                messages = MessageDatabase.getInstance(activity).getNotifyMessages();
                                Collections.sort(messages,new Comparator<Message>() {
                                    // newest first
                                    @Override
                                    public int compare(Message m1, Message m2) {
                                        long diff = m2.getTimestamp() - m1.getTimestamp();
                                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                                    }
                                });
                                listView.setAdapter(new MessageAdapter(messages,activity,false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only the indicator stops; the list keeps its rows.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Shows the database contents at once, then fetches from the server.
     */
    public void reload() {
        messages = MessageDatabase.getInstance(activity).getNotifyMessages();
        Collections.sort(messages,new Comparator<Message>() {
            // newest first
            @Override
            public int compare(Message m1, Message m2) {
                long diff = m2.getTimestamp() - m1.getTimestamp();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        listView.setAdapter(new MessageAdapter(messages,activity,false));
        loadMessages();
    }
}

/*
 * Runs the audio list shown inside MainActivity, with the same fetch, cache, parse and click flow
 * as AudioActivity. It works on a ListView and SwipeRefreshLayout handed in by the owner.
 * Construction starts a server fetch, shows any list cached in Prefs, and then wires the click and
 * pull-to-refresh listeners. The owner can fetch again through reload. The videos field is swapped
 * by each successful parse and read by the click handler.
 */
package app.vvs.com.audio;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.messages.MainActivity;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;
import app.vvs.com.video.VideoItem;
import app.vvs.com.webView.WebViewActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioListController {
    MainActivity activity;

    ListView listView;

    ArrayList<VideoItem> videos = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;


    public AudioListController(final MainActivity activity, ListView listView, SwipeRefreshLayout refreshLayout) {
        this.activity = activity;
        this.listView = listView;
        // Both views must be stored before refreshVideos runs, since it turns on refreshLayout's
        // spinner right away.
        this.refreshLayout = refreshLayout;
        refreshVideos();
        String audioList = Prefs.getAudioList(activity);
        if (!audioList.isEmpty()) {
            try {
                // A cache that fails to parse is only logged. The list stays empty until a reply
                // arrives.
                loadVideos(audioList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(activity, WebViewActivity.class);
                // Pin, user name and password are passed through Uri.encode. Device id, entry id
                // and package name are appended as they are.
                intent.putExtra("URL", ServerApi.buildAudioFileUrl(Prefs.getActivationCode(activity)) + "G_PIN=" + Uri.encode(Prefs.getUserPin(activity)) + "&G_DEVICE=" + Prefs.getDeviceId(activity) + "&G_USERNAME=" + Uri.encode(Prefs.getUserName(activity)) + "&G_PASS=" + Uri.encode(Prefs.getUserPass(activity)) + "&G_VID=" + videos.get(position).getId()+"&app_name="+activity.getPackageName());
                // Unlike AudioActivity, a fixed page title is passed along to WebViewActivity.
                intent.putExtra("TITLE", "Audio streaming");
                activity.startActivity(intent);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVideos();
            }
        });
    }

    /**
     * Posts the stored credentials, device id and package name to the audio list URL and shows the
     * spinner until a listener clears it.
     */
    public void refreshVideos() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("G_PIN", Prefs.getUserPin(activity));
        params.put("G_DEVICE", ServerApi.getDeviceId(activity));
        params.put("G_PASS", Prefs.getUserPass(activity));
        params.put("G_USERNAME", Prefs.getUserName(activity));
        params.put("app_name", activity.getPackageName());
        refreshLayout.setRefreshing(true);
        new RequestSender().sendRequest(activity, false, ServerApi.buildAudioListUrl(Prefs.getActivationCode(activity)), params, new Response.Listener<String>() {

            @Override
            public void onResponse(String videoList) {
                try {
                    // Stopping the spinner first means a malformed reply still ends the refresh.
                    // The Prefs write follows the parse, so only a reply that parsed is cached.
                    refreshLayout.setRefreshing(false);
                    loadVideos(videoList);
                    Prefs.setAudioList(activity, videoList);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves both the shown list and the cache unchanged.
                refreshLayout.setRefreshing(false);
            }
        });
    }


    private void loadVideos(String videoList) throws JSONException {
        // filled aside, so a reply that fails to parse leaves the shown list as it was
        ArrayList<VideoItem> loaded = new ArrayList<>();

        JSONArray videoArr = new JSONArray(videoList);
        for (int i = 0; i < videoArr.length(); i++) {
            JSONObject videoObj = videoArr.getJSONObject(i);
            // A missing VID, TITLE, date or time key makes getString throw, dropping the whole
            // reply rather than just one entry.
            loaded.add(new VideoItem(videoObj.getString("VID"), videoObj.getString("TITLE"), "", videoObj.getString("date"), videoObj.getString("time")));

        }
        videos = loaded;
        Collections.sort(videos, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem first, VideoItem second) {
                // Compares second against first, giving descending getTimestamp order (300, 200,
                // 100).
                return Long.compare(second.getTimestamp(), first.getTimestamp());
            }
        });


        AudioAdapter adapter = new AudioAdapter(activity, videos);
        listView.setAdapter(adapter);


    }


    /**
     * Lets the owner trigger a fetch without a swipe. The spinner shows just as for a pull-down.
     */
    public void reload() {
        refreshVideos();

    }

}

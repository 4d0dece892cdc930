/*
 * Shows the server's list of audio entries in a pull-to-refresh list, and opens a tapped entry in
 * WebViewActivity. onCreate wires the views and listeners, starts a fetch through refreshVideos,
 * and then shows any copy of the list cached in Prefs. loadVideos parses a JSON reply into
 * VideoItems, sorts them and installs a new AudioAdapter. A successful reply is also written back
 * to Prefs as the next cache. The videos field is shared by the parser and the click handler.
 */
package app.vvs.com.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.messages.R;
import app.vvs.com.util.ImageCache;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;
import app.vvs.com.video.VideoItem;
import app.vvs.com.webView.WebViewActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends AppCompatActivity {
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    /**
     * loadVideos replaces this reference and passes the same list to the new adapter, so a clicked
     * position indexes the row on screen.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down gesture runs the same fetch as the first load.
                refreshVideos();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(AudioActivity.this, WebViewActivity.class);
                // The URL appends query parameters to buildAudioFileUrl's result. Pin, user name
                // and password go through Uri.encode, while device id, entry id and package name
                // are appended unencoded.
                intent.putExtra("URL", ServerApi.buildAudioFileUrl(Prefs.getActivationCode(AudioActivity.this)) + "G_PIN=" + Uri.encode(Prefs.getUserPin(AudioActivity.this)) + "&G_DEVICE=" + Prefs.getDeviceId(AudioActivity.this) + "&G_USERNAME=" + Uri.encode(Prefs.getUserName(AudioActivity.this)) + "&G_PASS=" + Uri.encode(Prefs.getUserPass(AudioActivity.this)) + "&G_VID=" + videos.get(position).getId() + "&app_name=" + getPackageName());
                startActivity(intent);
            }
        });
        imageLoader = ImageCache.getInstance(this).getImageLoader();

        // The cached list is shown right after the request is started, so the screen fills without
        // waiting for the server. A later successful reply replaces it.
        refreshVideos();

        String audioList = Prefs.getAudioList(this);
        // An empty string means nothing has been cached yet. A cache that fails to parse is only
        // logged, and the list stays empty until the server answers.
        if (!audioList.isEmpty()) {
            try {
                loadVideos(audioList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Posts the stored credentials, device id and package name to the audio list URL, keeping the
     * spinner on until either listener runs.
     */
    public void refreshVideos() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("G_PIN", Prefs.getUserPin(this));
        params.put("G_DEVICE", ServerApi.getDeviceId(this));
        params.put("G_PASS", Prefs.getUserPass(this));
        params.put("G_USERNAME", Prefs.getUserName(this));
        params.put("app_name", getPackageName());
        refreshLayout.setRefreshing(true);
        new RequestSender().sendRequest(this, false, ServerApi.buildAudioListUrl(Prefs.getActivationCode(this)), params, new Response.Listener<String>() {

            @Override
            public void onResponse(String videoList) {
                try {
                    // The spinner is stopped before parsing, so it also stops when the reply is
                    // not valid JSON. The Prefs write comes after loadVideos, so a reply that
                    // fails to parse never overwrites the cache.
                    refreshLayout.setRefreshing(false);
                    loadVideos(videoList);
                    Prefs.setAudioList(AudioActivity.this, videoList);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner stops; the shown list and the cached copy stay as
                // they were.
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
            // Every element needs string fields VID, TITLE, date and time. A missing one makes
            // getString throw, which abandons the whole load.
            loaded.add(new VideoItem(videoObj.getString("VID"), videoObj.getString("TITLE"), "", videoObj.getString("date"), videoObj.getString("time")));

        }
        videos = loaded;
        Collections.sort(videos, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem first, VideoItem second) {
                // Arguments are swapped to sort descending: timestamps 200 and 100 put the 200
                // entry first.
                return Long.compare(second.getTimestamp(), first.getTimestamp());
            }
        });


        // A fresh adapter is built on each load rather than updating the old one.
        AudioAdapter adapter = new AudioAdapter(AudioActivity.this, videos);
        listView.setAdapter(adapter);


    }


}

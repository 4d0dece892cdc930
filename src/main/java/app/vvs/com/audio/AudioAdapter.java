/*
 * Feeds a ListView with one row per VideoItem, showing its title and, below it, its date and time
 * joined by one space. Rows are recycled: a ViewHolder stored in each row's tag keeps its two
 * TextViews, so findViewById runs only when a row is first inflated. Positions index straight into
 * the list handed to the constructor.
 */
package app.vvs.com.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.messages.R;
import app.vvs.com.util.ImageCache;
import app.vvs.com.video.VideoItem;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class AudioAdapter extends BaseAdapter {
    ArrayList<VideoItem> videos;
    Context context;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public AudioAdapter(Context context, ArrayList<VideoItem> videos) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.videos = videos;
        this.imageLoader = ImageCache.getInstance(context).getImageLoader();

    }

    public VideoItem getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers rely on the position, not the id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the ListView has no recycled row to offer, so one is inflated
        // and its holder is attached.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.audio_item, null);
            holder = new ViewHolder();

            holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
            holder.title = (TextView) convertView.findViewById(R.id.title);


            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder. Both texts are set below on every call,
            // so no value from the row's earlier entry remains.
            holder = (ViewHolder) convertView.getTag();
        }
        VideoItem video = getVideo(position);
        holder.title.setText(video.getTitle());
        holder.dateTime.setText(video.getDate() + " " + video.getTime());

        return convertView;
    }

    class ViewHolder {
        TextView dateTime, title;
    }
}

/*
 * Feeds a list widget one row per Message, in the order of a list it holds by reference. Each row
 * shows the sender (or the body), the subject and a relative age from formatTimestamp. In the
 * inbox view, unread rows get a bold sender and distinct colors.
 */
package app.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
    Context context;
    ArrayList<Message> messages;
    LayoutInflater inflater;
    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    boolean forwarded;//If true, rows show the body instead of the sender and are never styled as unread.

    public MessageAdapter(ArrayList<Message> messages, Context context,boolean forwarded){
        this.messages = messages;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.forwarded = forwarded;
    }

    public Message getMessage(int position){
        return messages.get(position);
    }
    /**
     * Builds a short age label from whole seconds since now. Up to 100 s, or a future time, gives
     * 1m ago. Under an hour gives whole minutes, so 250 s gives 4ms ago. Under a day gives hours.
     * Exactly 8760 hours gives 1y ago, and more gives whole years, so 17520 hours gives 2ys ago.
     * Otherwise the label is the month name plus dateParts[0]; for a yyyy-MM-dd date split on
     * dashes that is the year, so a 2024-03-15 message two days old shows Mar 2024.
     */
    String formatTimestamp(long timestamp,String[] dateParts){
        long elapsed = (System.currentTimeMillis() - timestamp)/1000;
        if(elapsed > 100){
            if(elapsed < 3600){
                elapsed = elapsed/60;
                return elapsed+"ms ago";
            }
            long hrsAgo = elapsed/3600;
            if(hrsAgo==1)
                return "1 hr ago";
            if(hrsAgo < 24){
                return hrsAgo+"hrs ago";
            }
            if(hrsAgo == 8760)
                return "1y ago";
            if(hrsAgo > 8760){
                elapsed = hrsAgo/8760;
                return elapsed+"ys ago";
            }
            // This line is reached only for ages between a day and a year, and it needs the date
            // to have a second dash part. The month is one-based in the text, so 03 maps to index
            // 2, Mar.
            int month = Integer.parseInt(dateParts[1])-1;
            return months[month]+" "+dateParts[0];
        }
        return "1m ago";
    }
    int resolveColor(int colorId){
       return context.getResources().getColor(colorId);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder as a tag, which avoids repeating the
        // findViewById lookups.
        if(v==null){
            v = inflater.inflate(R.layout.message_item,null);
            holder = new ViewHolder();
            holder.from = (TextView)v.findViewById(R.id.from);
            holder.subject = (TextView)v.findViewById(R.id.subject);
            holder.dateTime = (TextView)v.findViewById(R.id.dateTime);
            v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }
        Message message = getMessage(position);
        holder.from.setText(forwarded?message.getBody():message.getFromName());
        holder.subject.setText(message.getSubject());
        holder.dateTime.setText(formatTimestamp(message.getTimestamp(),message.getDate().split("-")));

        if(message.getReadStatus()==0 && !forwarded) {
            holder.from.setTypeface(null, Typeface.BOLD);
            holder.subject.setTextColor(resolveColor(R.color.txt_clr));
            holder.dateTime.setTextColor(resolveColor(R.color.txt_clr1));
        }else{
            holder.from.setTypeface(null, Typeface.NORMAL);
            holder.subject.setTextColor(resolveColor(R.color.txt_clr2));
            holder.dateTime.setTextColor(resolveColor(R.color.txt_clr2));
        }
        return v;
    }

    class ViewHolder{
        TextView from,subject,dateTime;
    }
}

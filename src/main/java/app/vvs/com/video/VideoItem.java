/*
 * Holds one video's id, title, thumbnail, date and time strings, and turns date and time into
 * epoch milliseconds once, at construction.
 */
package app.vvs.com.video;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class VideoItem {
    String id,title,thumbnail,date,time;
    long timestamp;
    public VideoItem(String id,String title,String thumbnail,String date,String time){
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.date = date;
        this.time = time;
        // As in Message: yyyy-MM-dd HH:mm:ss in the device's time zone; 0 when it doesn't parse.
        try {
            // E.g. "2026-12-15" and "10:00:00" parse; a null date gives "null 10:00:00", which
            // throws and leaves timestamp at 0.
            timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date+" "+time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getId(){return id;}
    public String getTitle(){return title;}
    public String getDate(){return date;}
    public String getTime(){return time;}
    public long getTimestamp(){return timestamp;}
}

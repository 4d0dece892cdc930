/*
 * Holds one message row for display, with a millisecond timestamp parsed once, at construction,
 * from the separate date and time strings. MessageDatabase builds instances from table rows and
 * then fills read status, forward flag, attachment or body through setters. MessageAdapter reads
 * the timestamp and date to label and style each row.
 */
package app.messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message {
    String msgId,subject,date,time,fromName,composedId,msg,body,attachment;
    int readStatus,fwdEnable;
    long timestamp;
    public Message(String composedId,String msgId,String fromName,String msg,String subject,String date,String time){
        this.msgId = msgId;
        this.subject = subject;
        this.date  = date;
        this.time = time;
        this.fromName = fromName;
        this.composedId = composedId;
        this.msg = msg;
        // Date and time are joined with one space to fit the pattern, e.g. 2024-03-15 and 09:30:00
        // become 2024-03-15 09:30:00, read in the device's default time zone.
        String dateTime = date+" "+time;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mDate = null;
        try {
            mDate = sdf.parse(dateTime);
            timestamp = mDate.getTime();
        } catch (ParseException e) {
            // On a parse failure the timestamp keeps its default of 0 and the object is still
            // built.
            e.printStackTrace();
        }
    }

    public String getAttachment() {
        return attachment;
    }

    public void setReadStatus(int readStatus) {
       this.readStatus = readStatus;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getComposedId(){return composedId;}
    public void setFwdEnable(int fwdEnable){this.fwdEnable = fwdEnable;}
    public void setBody(String body){this.body = body;}
    public String getFromName(){return fromName;}
    public void setMsg(String msg){this.msg = msg;}
    public String getBody(){return body;}
    public String getMsg(){return msg;}
    public int getReadStatus(){return readStatus;}
    public int getFwdEnable(){return fwdEnable;}
    public long getTimestamp(){return timestamp;}
    public String getMsgId(){return msgId;}
    public String getSubject(){return subject;}
    // a push may come without a date; its rows then split "" and, with timestamp 0, show years ago
    public String getDate(){return date == null ? "" : date;}
}

/*
 * Stores messages, forwarded messages, notifications and downloaded-file records in one SQLite
 * file through a single shared helper instance. Each public method opens the database, runs its
 * query or write, and closes it before returning, so no connection is held between calls. Inserts
 * first check for an existing msg_id and skip duplicates. List reads return the newest 100 rows by
 * id as Message objects. read_status 0 means unread. resetTables drops the three message tables
 * and recreates them through onCreate.
 */
package app.messages.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.messages.Message;

import java.util.ArrayList;

public class MessageDatabase extends SQLiteOpenHelper {
    private static MessageDatabase inst;
    private MessageDatabase(Context context){
        // The database file is ro_db at schema version 1; onCreate builds the tables the first
        // time the file is opened.
        super(context,"ro_db",null,1);
    }
    /**
     * Creates one helper on the first call and returns that same one afterwards, so Context
     * arguments on later calls are ignored.
     */
    public static MessageDatabase getInstance(Context context){
        if(inst==null)
            inst = new MessageDatabase(context);
        return inst;
    }
    public int countUnreadMessages(){
        SQLiteDatabase  db = getWritableDatabase();
        // The limit applies after the read_status filter, so the count stops at 100: with 150
        // unread rows this returns 100.
        Cursor cursor = db.rawQuery("select * from msg_tbl where read_status=0 ORDER BY id DESC limit 100",null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
    public void saveDownload(String downloadUrl,String downloadPath){
        SQLiteDatabase  db = getWritableDatabase();
        // Keeps the first path recorded for a URL; a later call with the same URL and a different
        // path changes nothing.
        Cursor cursor = db.rawQuery("select * from download_tbl where downloadUrl=?",new String[]{String.valueOf(downloadUrl)});
        if(cursor.getCount()==0){
            ContentValues vals = new ContentValues();
            vals.put("downloadPath",downloadPath);
            vals.put("downloadUrl",downloadUrl);
            db.insert("download_tbl",null,vals);
        }
        cursor.close();
        db.close();
    }
    /**
     * Overwrites both msg and attachment on every msg_tbl row with this msg_id. A null attachment
     * clears the column, and an unknown msg_id updates nothing.
     */
    public void updateMessage(String msgId,String msg,String attachment){
        SQLiteDatabase  db = getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("msg",msg);
        vals.put("attachment",attachment);
        db.update("msg_tbl",vals,"msg_id=?",new String[]{String.valueOf(msgId)});
        db.close();
    }
    /**
     * Returns true when no msg_tbl row had this msg_id before and false for a duplicate. The
     * attachment column is left empty here and can be set afterwards through updateMessage.
     */
    public boolean insertMessage(String composedId,String msgId,String fromName,String msg,String subject,String date,String time,int fwdEnable,int readStatus){
        boolean inserted = false;
        SQLiteDatabase  db = getWritableDatabase();
        // String.valueOf returns a non-null id unchanged but turns null into the text null, so a
        // null msgId matches only a row whose msg_id is that text.
        Cursor cursor = db.rawQuery("select * from msg_tbl where msg_id=?",new String[]{String.valueOf(msgId)});
        if(cursor.getCount()==0){
            ContentValues vals = new ContentValues();
            vals.put("composedid",composedId);
            vals.put("msg_id",msgId);
            vals.put("msg",msg);
            vals.put("fromMsg",fromName);
            vals.put("sub",subject);
            vals.put("date",date);
            vals.put("time",time);
            vals.put("fwdEnable",fwdEnable);
            vals.put("read_status",readStatus);//0 for new message or unread messages when user receive it, 1 for read
            db.insert("msg_tbl",null,vals);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }
    /**
     * Uses the same duplicate check as insertMessage, against msg_fwd_tbl. That table has no
     * read_status or fwdEnable columns, and it stores fwd_name instead.
     */
    public boolean insertFwdMessage(String composedId,String msgId,String fromName,String msg,String subject,String date,String time,String fwdName){
        boolean inserted = false;
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from msg_fwd_tbl where msg_id=?",new String[]{String.valueOf(msgId)});
        if(cursor.getCount()==0){
            ContentValues vals = new ContentValues();
            vals.put("composedid",composedId);
            vals.put("msg_id",msgId);
            vals.put("msg",msg);
            vals.put("fromMsg",fromName);
            vals.put("sub",subject);
            vals.put("date",date);
            vals.put("time",time);
            vals.put("fwd_name",fwdName);
            db.insert("msg_fwd_tbl",null,vals);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }
    /**
     * Returns the path and then the URL from the first matching download_tbl row, or null when the
     * URL was never saved.
     */
    public String[] getDownload(String downloadUrl){
        String[] download = null;
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from download_tbl where downloadUrl=?",new String[]{String.valueOf(downloadUrl)});
        if(cursor.getCount()>0){
            // The cursor starts before the first row, so one moveToNext lands on the first match.
            cursor.moveToNext();
            download = new String[]{cursor.getString(cursor.getColumnIndex("downloadPath")),cursor.getString(cursor.getColumnIndex("downloadUrl"))};
        }
        cursor.close();
        db.close();
        return download;
    }
    /**
     * Has the same 100-row cap as countUnreadMessages, applied to notify_fwd_tbl.
     */
    public int countUnreadNotifications(){
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from notify_fwd_tbl where read_status=0 ORDER BY id DESC limit 100",null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
    /**
     * Sets read_status to 1 on every notify_fwd_tbl row with this msg_id; getNotifyMessage calls
     * it before reading.
     */
    public void markNotifyRead(String msgId){
        SQLiteDatabase  db = getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("read_status",1);
        db.update("notify_fwd_tbl",vals,"msg_id=?",new String[]{String.valueOf(msgId)});
        db.close();
    }
    /**
     * Counterpart of updateMessage for notify_fwd_tbl, overwriting msg and attachment by msg_id.
     */
    public void updateNotifyMessage(String msgId,String msg,String attachment){
        SQLiteDatabase  db = getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("msg",msg);
        vals.put("attachment",attachment);
        db.update("notify_fwd_tbl",vals,"msg_id=?",new String[]{String.valueOf(msgId)});
        db.close();
    }
    /**
     * Counterpart of insertMessage for notify_fwd_tbl, returning true only when no row had this
     * msg_id.
     */
    public boolean insertNotifyMessage(String composedId,String msgId,String fromName,String msg,String subject,String date,String time,int fwdEnable,int readStatus){
        boolean inserted = false;
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from notify_fwd_tbl where msg_id=?",new String[]{String.valueOf(msgId)});
        if(cursor.getCount()==0){
            ContentValues vals = new ContentValues();
            vals.put("composedid",composedId);
            vals.put("msg_id",msgId);
            vals.put("msg",msg);
            vals.put("fromMsg",fromName);
            vals.put("sub",subject);
            vals.put("date",date);
            vals.put("time",time);
            vals.put("fwdEnable",fwdEnable);
            vals.put("read_status",readStatus);//0 for new message or unread messages when user receive it, 1 for read
            db.insert("notify_fwd_tbl",null,vals);
            inserted = true;
        }
        cursor.close();
        db.close();
        return inserted;
    }
    /**
     * Returns the newest 100 msg_tbl rows by descending id; an empty table gives an empty list,
     * not null.
     */
    public ArrayList<Message> getMessages(){
        ArrayList<Message> messages = new ArrayList<Message>();
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from msg_tbl ORDER BY id DESC limit 100",null);
        // The cursor moves to the first row before the count check, so the do-while reads that row
        // before advancing and stops when moveToNext finds no further row.
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgIndex = cursor.getColumnIndex("msg");
            int composedidIndex = cursor.getColumnIndex("composedid");
            int subIndex = cursor.getColumnIndex("sub");
            int fromMsgIndex = cursor.getColumnIndex("fromMsg");
            int dateIndex = cursor.getColumnIndex("date");
            int timeIndex = cursor.getColumnIndex("time");
            int fwdEnableIndex  = cursor.getColumnIndex("fwdEnable");
            int readStatusIndex  = cursor.getColumnIndex("read_status");
            // attachment is NULL on rows never updated, and getString then gives the Message a
            // null attachment.
            int attachmentIndex  = cursor.getColumnIndex("attachment");
            String msgId,msg,composedId,subject,fromMsg,date,time;
            int fwdEnable,readStatus;
            do{
                msgId = cursor.getString(msgIdIndex);
                msg = cursor.getString(msgIndex);
                composedId = cursor.getString(composedidIndex);
                subject = cursor.getString(subIndex);
                fromMsg = cursor.getString(fromMsgIndex);
                date = cursor.getString(dateIndex);
                time = cursor.getString(timeIndex);
                fwdEnable = cursor.getInt(fwdEnableIndex);
                readStatus = cursor.getInt(readStatusIndex);

                // The constructor parses date and time here, so a row with an unparsable pair gets
                // timestamp 0.
                Message message = new Message(composedId,msgId,fromMsg,msg,subject,date,time);
                // Forward flag, read status and attachment are not constructor arguments, so they
                // are copied from the same row after construction.
                message.setFwdEnable(fwdEnable);
                message.setReadStatus(readStatus);
                message.setAttachment(cursor.getString(attachmentIndex));
                messages.add(message);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messages;
    }

    /**
     * Sets read_status to 1 on msg_tbl rows with this msg_id, so countUnreadMessages stops
     * counting them.
     */
    public void markRead(String msgId){
        SQLiteDatabase  db = getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("read_status",1);
        db.update("msg_tbl",vals,"msg_id=?",new String[]{String.valueOf(msgId)});

        db.close();
    }
    /**
     * Counterpart of updateMessage for msg_fwd_tbl.
     */
    public void updateFwdMessage(String msgId,String msg,String attachment){
        SQLiteDatabase  db = getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("msg",msg);
        vals.put("attachment",attachment);
        db.update("msg_fwd_tbl",vals,"msg_id=?",new String[]{String.valueOf(msgId)});
        db.close();
    }
    /**
     * Returns the first msg_tbl row with this msg_id as a Message, or null if there is none.
     * Unlike getNotifyMessage, it leaves the row's read status as it is.
     */
    public Message getMessage(String msgId){
        Message message = null;
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from msg_tbl where msg_id=?",new String[]{String.valueOf(msgId)});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgIndex = cursor.getColumnIndex("msg");
            int composedidIndex = cursor.getColumnIndex("composedid");
            int subIndex = cursor.getColumnIndex("sub");
            int fromMsgIndex = cursor.getColumnIndex("fromMsg");
            int dateIndex = cursor.getColumnIndex("date");
            int timeIndex = cursor.getColumnIndex("time");
            int fwdEnableIndex  = cursor.getColumnIndex("fwdEnable");
            int readStatusIndex  = cursor.getColumnIndex("read_status");
            int attachmentIndex = cursor.getColumnIndex("attachment");
            String msgId_,msg,composedId,subject,fromMsg,date,time;
            int fwdEnable,readStatus;

            msgId_ = cursor.getString(msgIdIndex);
            msg = cursor.getString(msgIndex);
            composedId = cursor.getString(composedidIndex);
            subject = cursor.getString(subIndex);
            fromMsg = cursor.getString(fromMsgIndex);
            date = cursor.getString(dateIndex);
            time = cursor.getString(timeIndex);
            fwdEnable = cursor.getInt(fwdEnableIndex);
            readStatus = cursor.getInt(readStatusIndex);
            message = new Message(composedId,msgId_,fromMsg,msg,subject,date,time);
            message.setFwdEnable(fwdEnable);
            message.setReadStatus(readStatus);
            message.setAttachment(cursor.getString(attachmentIndex));
        }
        cursor.close();
        db.close();
        return message;
    }
    /**
     * fwd_name goes into body, which MessageAdapter shows in place of the sender when its
     * forwarded flag is set. readStatus and fwdEnable are never set here and stay 0.
     */
    public ArrayList<Message> getFwdMessages(){
        ArrayList<Message> messages = new ArrayList<Message>();
        SQLiteDatabase  db = getWritableDatabase();
        // Reads the newest 100 msg_fwd_tbl rows by descending id.
        Cursor cursor = db.rawQuery("select * from msg_fwd_tbl ORDER BY id DESC limit 100",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgIndex = cursor.getColumnIndex("msg");
            int composedidIndex = cursor.getColumnIndex("composedid");
            int subIndex = cursor.getColumnIndex("sub");
            int fromMsgIndex = cursor.getColumnIndex("fromMsg");
            int dateIndex = cursor.getColumnIndex("date");
            int timeIndex = cursor.getColumnIndex("time");
            int fwdEnableIndex  = cursor.getColumnIndex("fwdEnable");
            int fwdNameIndex = cursor.getColumnIndex("fwd_name");
            int attachmentIndex = cursor.getColumnIndex("attachment");
            String msgId,msg,composedId,subject,fromMsg,date,time,fwdName;
            do{
                msgId = cursor.getString(msgIdIndex);
                msg = cursor.getString(msgIndex);
                composedId = cursor.getString(composedidIndex);
                subject = cursor.getString(subIndex);
                fromMsg = cursor.getString(fromMsgIndex);
                date = cursor.getString(dateIndex);
                time = cursor.getString(timeIndex);
                fwdName = cursor.getString(fwdNameIndex);
                Message message = new Message(composedId,msgId,fromMsg,msg,subject,date,time);
                message.setBody(fwdName);
                message.setAttachment(cursor.getString(attachmentIndex));
                messages.add(message);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messages;
    }
    /**
     * Marks the notification read before querying, so a found Message reports readStatus 1. It
     * returns null when no row has this msg_id.
     */
    public Message getNotifyMessage(String msgId){
        Message message = null;
        // markNotifyRead closes the database, and the getWritableDatabase call below reopens it.
        markNotifyRead(msgId);
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from notify_fwd_tbl where msg_id=?",new String[]{String.valueOf(msgId)});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgIndex = cursor.getColumnIndex("msg");
            int composedidIndex = cursor.getColumnIndex("composedid");
            int subIndex = cursor.getColumnIndex("sub");
            int fromMsgIndex = cursor.getColumnIndex("fromMsg");
            int dateIndex = cursor.getColumnIndex("date");
            int timeIndex = cursor.getColumnIndex("time");
            int fwdEnableIndex  = cursor.getColumnIndex("fwdEnable");
            int readStatusIndex  = cursor.getColumnIndex("read_status");
            int attachmentIndex = cursor.getColumnIndex("attachment");
            String msgId_,msg,composedId,subject,fromMsg,date,time;
            int fwdEnable,readStatus;

            msgId_ = cursor.getString(msgIdIndex);
            msg = cursor.getString(msgIndex);
            composedId = cursor.getString(composedidIndex);
            subject = cursor.getString(subIndex);
            fromMsg = cursor.getString(fromMsgIndex);
            date = cursor.getString(dateIndex);
            time = cursor.getString(timeIndex);
            fwdEnable = cursor.getInt(fwdEnableIndex);
            readStatus = cursor.getInt(readStatusIndex);
            message = new Message(composedId,msgId_,fromMsg,msg,subject,date,time);
            message.setFwdEnable(fwdEnable);
            message.setReadStatus(readStatus);
            message.setAttachment(cursor.getString(attachmentIndex));
        }
        cursor.close();
        db.close();
        return message;
    }
    /**
     * Returns the newest 100 notify_fwd_tbl rows, built the same way as in getMessages.
     */
    public ArrayList<Message> getNotifyMessages(){
        ArrayList<Message> messages = new ArrayList<Message>();
        SQLiteDatabase  db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from notify_fwd_tbl ORDER BY id DESC limit 100",null);
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgIndex = cursor.getColumnIndex("msg");
            int composedidIndex = cursor.getColumnIndex("composedid");
            int subIndex = cursor.getColumnIndex("sub");
            int fromMsgIndex = cursor.getColumnIndex("fromMsg");
            int dateIndex = cursor.getColumnIndex("date");
            int timeIndex = cursor.getColumnIndex("time");
            int fwdEnableIndex  = cursor.getColumnIndex("fwdEnable");
            int readStatusIndex  = cursor.getColumnIndex("read_status");
            int attachmentIndex  = cursor.getColumnIndex("attachment");
            String msgId,msg,composedId,subject,fromMsg,date,time;
            int fwdEnable,readStatus;
            do{
                msgId = cursor.getString(msgIdIndex);
                msg = cursor.getString(msgIndex);
                composedId = cursor.getString(composedidIndex);
                subject = cursor.getString(subIndex);
                fromMsg = cursor.getString(fromMsgIndex);
                date = cursor.getString(dateIndex);
                time = cursor.getString(timeIndex);
                fwdEnable = cursor.getInt(fwdEnableIndex);
                readStatus = cursor.getInt(readStatusIndex);

                Message message = new Message(composedId,msgId,fromMsg,msg,subject,date,time);
                message.setFwdEnable(fwdEnable);
                message.setReadStatus(readStatus);
                message.setAttachment(cursor.getString(attachmentIndex));
                messages.add(message);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return messages;
    }
    /**
     * Empties the three message tables by dropping and recreating them. download_tbl is not
     * dropped, and onCreate's IF NOT EXISTS leaves that table and its rows as they are.
     */
    public void resetTables(){
        SQLiteDatabase  db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS msg_tbl");
        db.execSQL("DROP TABLE IF EXISTS msg_fwd_tbl");
        db.execSQL("DROP TABLE IF EXISTS notify_fwd_tbl");
        onCreate(db);
        db.close();
    }
    /**
     * Runs when the file is first created and again from resetTables, which is why every statement
     * uses IF NOT EXISTS. id INTEGER PRIMARY KEY aliases the SQLite rowid, which a new insert
     * usually takes as the largest id plus one, so ORDER BY id DESC lists the newest rows first.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("Create table IF NOT EXISTS msg_tbl(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text," +
                "sub text,date text,time text,read_status int,fwdEnable int,attachment text)");
        System.out.println("msg_tbl created");
        db.execSQL("Create table IF NOT EXISTS msg_fwd_tbl(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text," +
                "sub text,fwd_name text,date text,time text,attachment text)");
        System.out.println("msg_fwd_tbl created");

        db.execSQL("Create table IF NOT EXISTS download_tbl(id INTEGER PRIMARY KEY,downloadPath text,downloadUrl text)");
        System.out.println("download_tbl created");
        // notify_fwd_tbl repeats msg_tbl's columns, which lets the notify methods mirror the
        // message methods column for column.
        db.execSQL("Create table IF NOT EXISTS notify_fwd_tbl(id INTEGER PRIMARY KEY,composedid text,msg_id text,fromMsg text,msg text," +
                "sub text,date text,time text,read_status int,fwdEnable int,attachment text)");
        System.out.println("notify_fwd_tbl created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

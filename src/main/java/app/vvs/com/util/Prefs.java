/*
 * Stores account, device, push and media values as entries in one private SharedPreferences file,
 * with static getters and setters for the keys. Getters return an empty string, or 0 for the int,
 * when a key was never written, and setters commit synchronously. clearPreservingUserAndFcm wipes
 * the file and then writes the user name and FCM id back.
 */
package app.vvs.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * Name of the single file every accessor opens; changing it leaves existing saved values
     * unreachable.
     */
    private static final String PREF_NAME = "com.staffmonitoring";
    /**
     * Each key below is the name stored on disk, so renaming one, even a misspelt one, makes older
     * saved data read back as its default.
     */
    private static final String PREF_ACTIVATION_CODE = "ACTIVATION_CODE";
    private static final String PREF_USER_NAME = "USER_NAME";
    private static final String PREF_USER_PIN = "USER_PIN";
    private static final String PREF_USER_PASS = "USER_PASS";
    private static final String PREF_DEVICE_ID = "DEVICE_ID";
    private static final String PREF_FCM_ID = "FCM_ID";
    /**
     * Written as true only by markFcmSent; nothing in this class sets it back to false except the
     * full clear.
     */
    private static final String PREF_FCM_SENT = "FCM_SEND";
    private static final String PREF_USER_DATA = "USER_DATA";
    private static final String PREF_SUPPORT_DATA = "SUPPORT_DATA";
    private static final String PREF_TEMP_USER_NAME = "TUSER_NAME";
    /**
     * The stored spelling is part of the saved data and must stay as is.
     */
    private static final String PREF_NOTIFICATION = "NATIFICATION";
    private static final String PREF_NOTIFICATION_ID = "NATIFICATION_ID";
    private static final String PREF_VIDEO_LIST = "VIDEO_LIST";
    private static final String PREF_AUDIO_LIST = "AUDIO_LIST";
    /**
     * Read as an int; SharedPreferences.getInt throws ClassCastException if a value of another
     * type is saved under this key.
     */
    private static final String PREF_CALL_MSG = "setCallMsg";



    // Getter Setter

    public static String getActivationCode(Context context) {
        // Each call fetches the preferences again; Android caches the instance per file name, so
        // this stays cheap.
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String activationCode = settings.getString(PREF_ACTIVATION_CODE, "");
        return activationCode;
    }

    public static void setActivationCode(Context context, String activationCode) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_ACTIVATION_CODE, activationCode);
        // commit() writes to disk on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }


    public static String getUserName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns "" rather than null when unset, so callers can test isEmpty without a null
        // check.
        String userName = settings.getString(PREF_USER_NAME, "");
        return userName;
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_NAME, userName);
        editor.commit();


    }

    public static String getUserPin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String userPin = settings.getString(PREF_USER_PIN, "");
        return userPin;
    }

    public static void setUserPin(Context context, String userPin) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_PIN, userPin);
        editor.commit();
    }


    public static String getUserPass(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String userPass = settings.getString(PREF_USER_PASS, "");
        return userPass;
    }

    public static void setUserPass(Context context, String userPass) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_PASS, userPass);
        editor.commit();
    }


    public static String getDeviceId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An empty result makes ServerApi.getDeviceId derive and save a new id.
        String deviceID = settings.getString(PREF_DEVICE_ID, "");
        return deviceID;
    }

    public static void setDeviceId(Context context, String deviceID) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_DEVICE_ID, deviceID);
        editor.commit();
    }

    public static String getFcmId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // TokenUpdater sends this value as G_TOKEN, so an empty string goes to the server when no
        // id was saved.
        String fcmId = settings.getString(PREF_FCM_ID, "");
        return fcmId;
    }

    public static void setFcmId(Context context, String fcmID) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_FCM_ID, fcmID);
        editor.commit();
    }

    public static void markFcmSent(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // TokenUpdater sets this only after the server replies "successful update" for the current
        // token.
        editor.putBoolean(PREF_FCM_SENT, true);
        editor.commit();
    }
    public static void setUserData(Context context, String userData) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_DATA, userData);
        editor.commit();
    }

    public static int getCallMsg(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when the key is absent; this class has no setter for it.
        int callMsg = settings.getInt(PREF_CALL_MSG, 0);
        return callMsg;
    }

    public static void setSupportData(Context context, String supportData) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SUPPORT_DATA, supportData);
        editor.commit();
    }

    public static String getUserData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // User data is kept as one opaque string; this class does not parse it.
        String userData = settings.getString(PREF_USER_DATA, "");
        return userData;
    }

    public static void setTempUserName(Context context, String tempUserName) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The only writer of the temp name; clearPreservingUserAndFcm uses it to keep the user
        // name across a clear.
        editor.putString(PREF_TEMP_USER_NAME, tempUserName);
        editor.commit();
    }

    public static String getSupportData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String supportData = settings.getString(PREF_SUPPORT_DATA, "");
        return supportData;
    }

    public static void setNotification(Context context, String notification){

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // NotificationToMain passes an empty string here to clear the stored notification, so an
        // empty value means none is pending.
        editor.putString(PREF_NOTIFICATION, notification);
        editor.commit();
    }


    public static String getNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(PREF_NOTIFICATION, "");
    }

    public static void setNotificationId(Context context, String notificationId){

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The id is stored as a string, so numeric ids must be converted by callers.
        editor.putString(PREF_NOTIFICATION_ID, notificationId);
        editor.commit();
    }


    public static String getNotificationId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(PREF_NOTIFICATION_ID, "");
    }

    public static void setVideoList(Context context, String videolist){

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as one string whose format is decided by the caller.
        editor.putString(PREF_VIDEO_LIST, videolist);
        editor.commit();
    }


    public static String getVideoList(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(PREF_VIDEO_LIST, "");
    }

    public static void setAudioList(Context context, String audioList){

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_AUDIO_LIST, audioList);
        editor.commit();
    }


    public static String getAudioList(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(PREF_AUDIO_LIST, "");
    }



    public static void clearPreservingUserAndFcm(Context context) {

        // User name (kept as temp user name) and FCM id survive the clear
        String userName = Prefs.getUserName(context);
        // Both values are read before the clear, since afterward these getters would return empty
        // strings.
        String fcmId = Prefs.getFcmId(context);
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key, including the activation code, PIN, password, device id and the
        // FCM-sent flag.
        editor.clear();
        editor.commit();
        // The name goes back under the temp key, not the user-name key, so getUserName returns an
        // empty string until setUserName runs again.
        Prefs.setTempUserName(context, userName);
        // Each setter commits on its own, so this method makes three disk writes in all.
        Prefs.setFcmId(context, fcmId);
    }




}

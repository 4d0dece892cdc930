/*
 * Builds server URLs from a path segment, checks connectivity and supplies a device id that is
 * derived once and then read back from Prefs. Every builder joins the same host and path prefix,
 * the given segment and a fixed script name; TokenUpdater passes the activation code as that
 * segment.
 */
package app.vvs.com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class ServerApi {


    /**
     * For example, "abc" gives .../ROSMS/abc/GMDIAL_TOKEN.php; the segment is joined without
     * encoding, so characters such as "/" or spaces pass through as they are.
     */
    public static final String buildTokenUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_TOKEN.php";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager net = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // first.
        if (net.getActiveNetworkInfo() != null
                && net.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;

    }

    /**
     * Returns the saved id when there is one; otherwise it derives a UUID and saves it, so later
     * calls skip the telephony lookup.
     */
    public static String getDeviceId(Context context) {
         String deviceId=Prefs.getDeviceId(context);
       if(deviceId.isEmpty()) {
           // TelephonyManager.getDeviceId and getSimSerialNumber need the phone-state permission
           // and throw SecurityException without it.
           TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
           final String tmDevice, tmSerial;
           // Prefixing "" turns a null result into the string "null", so hashCode is never called
           // on null.
           tmDevice = "" + tm.getDeviceId();
           tmSerial = "" + tm.getSimSerialNumber();
           String android_id = "" + Settings.Secure.getString(context.getContentResolver(),
                   Settings.Secure.ANDROID_ID);
           // The high 64 bits are the android_id hash; the low 64 put the device hash in the upper
           // 32 bits and OR in the serial hash, so hashes 1 and 2 give a low half of
           // 0x0000000100000002.
           UUID deviceUuid = new UUID(android_id.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
           deviceId = deviceUuid.toString();

           // Saved so the same id comes back on later calls even if the hardware values change.
           Prefs.setDeviceId(context,deviceId);
       }
        return deviceId == null ? "" : deviceId;
    }


    public static final String buildSupportUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_SUPPORT.php";
    }

    public static final String buildEditUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_EDIT.php";
    }

    public static final String buildUserUpdateUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_USERUPDATE.php";
    }
    public static final String buildListUrl(String appName) {

        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_LIST.php";
    }

    public static final String buildViewUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_VIEW.php";
    }

    public static final String buildForwardViewUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_FORWARDVIEW.php";
    }

    public static String buildDialUserUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_USER.php";
    }

    public static String buildForwardListUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_FORWARDLIST.php";
    }

    public static String buildDialForwardUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_FORWARD.php";
    }

    public static String buildInfoForwardUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_INFOFORWARD.php";
    }

    public static String buildStreamListUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_STREAMLIST.php";
    }

    /**
     * This and the builders below that end in "?" let callers append a query string directly.
     */
    public static String buildStreamFileUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GM_STREAMFILE.php?";
    }

    public static String buildRadioUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_RADIO.php?";
    }

    public static String buildAudioListUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_AUDIOLIST.php";
    }

    public static String buildInfoUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_INFO.php";
    }

    public static String buildInfoViewUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_INFOVIEW.php";
    }

    public static String buildAudioFileUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GM_AUDIOFILE.php?";
    }

    public static String buildStreamLiveStatusUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_STREAMLIVE_STATUS.php?";
    }

    public static String buildStreamLiveUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMRO_STREAMLIVE.php?";
    }

    public static String buildDlrUrl(String appName) {
        return "http://sms-server.example/ROSMS/" + appName + "/GMDIAL_DLR.php";
    }
}

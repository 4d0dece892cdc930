/*
 * Sending happens in the constructor: it gathers device, account and FCM values into POST
 * parameters, posts them to the token URL without a progress dialog, and marks the FCM id as sent
 * when the reply's TOKEN field reads "successful update".
 */
package app.vvs.com.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenUpdater {

    public TokenUpdater( final Context context) {

        Map<String, String> param = new HashMap<>();
        param.put("G_DEVICE", ServerApi.getDeviceId(context));
        param.put("G_PASS", Prefs.getUserPass(context));
        param.put("G_TOKEN", Prefs.getFcmId(context));
        param.put("G_ACTIVATION", Prefs.getActivationCode(context));
        param.put("G_USERNAME", Prefs.getUserName(context));
        param.put("G_PIN", Prefs.getUserPin(context));
        param.put("app_name", context.getPackageName());
        // The activation code serves as the URL path segment as well as a parameter.
        String url = ServerApi.buildTokenUrl(Prefs.getActivationCode(context));
        new RequestSender().sendRequest(context, false, url, param, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                try {

                    JSONObject json = new JSONObject(result);
                    // A reply that is not JSON or has no TOKEN key throws JSONException, which is
                    // caught below, and the flag stays unset.
                    String status = json.getString("TOKEN");

                    if (status.equals("successful update")) {

                        Prefs.markFcmSent(context);
                    }


                } catch (JSONException e) {

                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}

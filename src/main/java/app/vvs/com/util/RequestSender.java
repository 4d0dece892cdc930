/*
 * Sends form-encoded POST requests through one shared Volley queue, optionally showing a blocking
 * progress dialog until the reply or error arrives. Each instance appends the URLs and parameters
 * it sent to a text log, handed to DebugLog after each reply, and results reach the caller's
 * listeners on the main thread.
 */
package app.vvs.com.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class RequestSender {

    /**
     * Set only when showProgress is true; both callbacks dismiss it under the same check.
     */
    ProgressDialog progressDialog;
    public final String tag = getClass().getSimpleName();
    /**
     * Grows with every request made through this instance and is never cleared.
     */
    String log="";
    // one queue, and so one set of dispatcher threads, for every request of the app
    static RequestQueue queue;


    /**
     * params must not be null, because its keys are logged before the request is built.
     */
    public void sendRequest(final Context context, final boolean showProgress, String url, final Map<String, String> params, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        Log.i(tag,url);
        Log.i(tag, "param  "+params.keySet().toString());
        log+=url+"\n";
        log+=params.toString()+"\n";
        if(showProgress){
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage("processing");
            // Not cancelable, so only a response or an error closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(tag, response);
                if(showProgress) {
                    progressDialog.dismiss();
                }
                DebugLog.log(log);
                DebugLog.log(response);
                DebugLog.log("===============");
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(tag,"ERROR ");
                error.printStackTrace();
                if(showProgress) {
                    progressDialog.dismiss();
                }
                DebugLog.log(log);
                DebugLog.log("Error");
                DebugLog.log("===============");
                errorListener.onErrorResponse(error);
            }

        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // First timeout 10000 ms with 2 retries; the default multiplier of 1 doubles the timeout
        // on each retry, so the attempts wait 10, 20 and 40 seconds.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Created once with the application context, so the static queue holds no activity.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(request).setShouldCache(false).setRetryPolicy(retryPolicy);

    }

}

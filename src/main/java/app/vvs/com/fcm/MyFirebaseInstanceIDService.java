package app.vvs.com.fcm;

import android.content.Context;
import android.util.Log;

import app.vvs.com.util.Prefs;
import app.vvs.com.util.TokenUpdater;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        handleNewToken(refreshedToken);
    }

    private void handleNewToken(String token) {
        // Store the token; a logged-in user gets it sent via TokenUpdater when it differs from the stored one
        Context ctx = getApplicationContext();
        boolean changed = !Prefs.getFcmId(ctx).equals(token);
        Prefs.setFcmId(ctx, token);
        String userName = Prefs.getUserName(ctx);
        if (!userName.isEmpty()) {
            if (changed) {
                new TokenUpdater(ctx);
            }
        }
    }
}

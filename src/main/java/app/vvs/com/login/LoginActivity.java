/*
 * Signs a user in against a remote endpoint and keeps the credentials on the device, so a later
 * launch goes straight to the main screen. onCreate first checks for a stored activation code,
 * then binds the inputs, asks for runtime permissions and hooks login to the sign-in button. login
 * checks the three fields, posts them with the device id and package name, and on success stores
 * password, pin, username and the returned folder name before opening the main activity. A denied
 * permission shows a dialog whose OK button runs checkPermissions again.
 */
package app.vvs.com.login;

import io.fabric.sdk.android.Fabric;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.messages.MainActivity;
import app.messages.R;
import app.vvs.com.util.DebugLog;
import app.vvs.com.util.Prefs;
import app.vvs.com.util.RequestSender;
import app.vvs.com.util.ServerApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText pinInput;
    EditText passInput;
    EditText usernameInput;

    /**
     * finish runs before startActivity so this screen leaves the back stack and pressing back from
     * the main screen does not return here.
     */
    private void openMain(){
        Intent i = new Intent(LoginActivity.this , MainActivity.class);
        finish();
        startActivity(i);
    }

    /**
     * Reuses the logout dialog layout with its "no" button hidden, leaving a single OK button;
     * because the dialog is cancelable, the user can dismiss it without permissions being asked
     * again.
     */
    private void showPermissionDialog(){
        final Dialog dlg = new Dialog(LoginActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_logout);
        dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dlg.setCancelable(true);

        dlg.findViewById(R.id.no).setVisibility(View.GONE);
        TextView ok = (TextView) dlg.findViewById(R.id.yes);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Asks again for whatever is still missing; another denial comes back through
                // onRequestPermissionsResult and shows this dialog again, so the cycle repeats
                // until all are granted or the dialog is dismissed.
                checkPermissions();
            }
        });
        ((TextView) dlg.findViewById(R.id.message)).setText("Please accept all permissions!!!");

        dlg.show();
    }

    public String readText(EditText editText){
        return editText.getText().toString();
    }

    /**
     * Fields are checked in the order pin, username, password, and only the first empty one is
     * reported; values are not trimmed, so a field holding only spaces passes.
     */
    public void login(){
        String device = ServerApi.getDeviceId(LoginActivity.this);
        String pin = readText(pinInput);
        String username = readText(usernameInput);
        String pass = readText(passInput);

        if (pin.isEmpty()){
            Toast.makeText(this, "Please enter the pin", Toast.LENGTH_LONG).show();
            return;
        }
        if (username.isEmpty()){
            Toast.makeText(this, "Please enter the username", Toast.LENGTH_LONG).show();
            return;
        }
        if (pass.isEmpty()){
            Toast.makeText(this, "Please enter the password", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("G_DEVICE", device);
        params.put("G_PIN", pin);
        params.put("G_USERNAME", username);
        params.put("G_PASS", pass);
        params.put("app_name", getPackageName());

        // When offline nothing is sent and only a toast is shown.
        if (!ServerApi.isNetworkAvailable(LoginActivity.this)){
            Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show();
        }else {
            DebugLog.log("\n********  LOGIN  ********");
            new RequestSender().sendRequest(LoginActivity.this, true, "http://messages.example/ROSMS/GMRO.php", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // a "LOGIN" key in the response marks a failed login
                        if (jObj.has("LOGIN")) {
                            Toast.makeText(LoginActivity.this, "Invalid pin, username or password", Toast.LENGTH_LONG).show();
                        } else {
                            // The stored values are read again from the inputs when the response
                            // arrives, not taken from the map that was sent.
                            Prefs.setUserPass(LoginActivity.this, readText(passInput));
                            // FOLDERNAME becomes the activation code whose non-empty value lets
                            // onCreate skip this screen. If the key is absent, getString throws,
                            // the password saved just above stays stored, the other values are not
                            // saved and no navigation happens.
                            Prefs.setActivationCode(LoginActivity.this, jObj.getString("FOLDERNAME"));
                            Prefs.setUserPin(LoginActivity.this, readText(pinInput));
                            Prefs.setUserName(LoginActivity.this, readText(usernameInput));
                            openMain();
                        }
                    } catch (JSONException e) {
                        // A malformed response is only printed, so the user sees no message.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every request error, whatever its cause, is reported to the user as a
                    // connectivity problem.
                    Toast.makeText(LoginActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns true only when contacts, phone state and call permissions are all granted; otherwise
     * it asks for just the missing ones under request code 1 and returns false.
     */
    public boolean checkPermissions(){

        int permissionCheck = ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.READ_CONTACTS);
        List<String> permissions = new ArrayList<String>();

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_CONTACTS);
        }

        permissionCheck = ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        permissionCheck = ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CALL_PHONE);
        }

        if (!permissions.isEmpty()){
            ActivityCompat.requestPermissions(LoginActivity.this, permissions.toArray(new String[permissions.size()]), 1);
            return false;
        }
        return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);

        String activationCode = Prefs.getActivationCode(LoginActivity.this);
        // A stored activation code means an earlier login succeeded. openMain finishes the
        // activity, but the rest of onCreate still runs.
        if (!activationCode.isEmpty()){
            openMain();
        }

        pinInput = (EditText) findViewById(R.id.pin);
        passInput = (EditText) findViewById(R.id.pass);
        usernameInput = (EditText) findViewById(R.id.username);

        checkPermissions();



        findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request in checkPermissions. A single denial is enough to show
            // the dialog; break keeps it to one dialog, and an empty result array shows none.
            case 1: {

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog();
                        break;
                    }
                }

                return;
            }

        }
    }

}

/*
 * Drives LoginActivity through its form against the local SmsServer that AppTest starts. A good
 * sign-in stores the credentials and the activation code and opens MainActivity, while a refused
 * reply, an empty field or no network leaves the user on the form with a toast. Other tests cover
 * the shortcut past the form when a code is already stored and the prompt shown when a permission
 * is denied.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.vvs.com.login.LoginActivity;
import app.vvs.com.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Builds a new LoginActivity on each call and returns right after the click, so callers wait
     * for the server reply themselves.
     */
    private LoginActivity signIn(String pin, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pin)).setText(pin);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.signin).performClick();
        return login;
    }

    @Test
    public void loginStoresCredentialsAndOpensMain() throws Exception {
        // Granted first, so the screen asks for no permissions before the form is used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        LoginActivity login = signIn("1234", "alice", "secret");
        // The code can come only from the server reply here, since this test never stores one; its
        // appearance marks the reply as handled.
        waitFor(() -> !Prefs.getActivationCode(app).isEmpty());
        assertEquals("ACME", Prefs.getActivationCode(app));
        assertEquals("1234", Prefs.getUserPin(app));
        assertEquals("alice", Prefs.getUserName(app));
        assertEquals("secret", Prefs.getUserPass(app));
        assertFalse(Prefs.getDeviceId(app).isEmpty());
        // The device id the app generated must be the one sent with the login request.
        assertTrue(call("GMRO").contains("G_DEVICE=" + Prefs.getDeviceId(app)));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedOrIncompleteLoginStays() throws Exception {
        loggedIn();
        // The credentials and permissions stay, but an empty code keeps LoginActivity from going
        // straight to MainActivity.
        Prefs.setActivationCode(app, "");
        LoginActivity login = signIn("1234", "alice", "wrong");
        waitFor(() -> served("GMRO") && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid pin, username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getActivationCode(app));
        assertFalse(login.isFinishing());

        // Empty fields are rejected locally, one toast per missing field.
        signIn("", "alice", "secret");
        assertEquals("Please enter the pin", ShadowToast.getTextOfLatestToast());
        signIn("1234", "", "secret");
        assertEquals("Please enter the username", ShadowToast.getTextOfLatestToast());
        signIn("1234", "alice", "");
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("1234", "alice", "secret");
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        // After the requests settle, only the first sign-in has reached GMRO: the empty fields and
        // the missing network stopped the others before any request.
        settle();
        assertEquals(1, count("GMRO"));
    }

    @Test
    public void storedActivationCodeOpensMainAtOnce() {
        loggedIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void deniedPermissionAsksAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With nothing granted, all three permissions are asked for at once.
        assertEquals(3, shadowOf(login).getLastRequestedPermission().requestedPermissions.length);
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please accept all permissions!!!", text(dialog.getWindow().getDecorView(), R.id.message));
        // READ_PHONE_STATE stays missing, so pressing yes asks again for that one alone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestedPermissions.length);
    }
}

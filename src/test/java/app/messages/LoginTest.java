package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.vvs.com.login.LoginActivity;
import app.vvs.com.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void loginStoresCredentialsAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pin)).setText("1234");
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        login.findViewById(R.id.signin).performClick();
        waitFor(() -> !Prefs.getActivationCode(app).isEmpty());
        assertEquals("ACME", Prefs.getActivationCode(app));
        assertEquals("alice", Prefs.getUserName(app));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}

/*
 * Runs the app's first screen for someone to read, not to assert anything. It grants the login
 * permissions and resolves the launcher activity from the manifest's launch Intent. It builds that
 * activity through Robolectric's full start-up and prints every visible text and field hint. When
 * -Dlogin is given, it signs in with those values. It then prints either the next screen or the
 * refusal toast.
 */
package app.messages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: with the server stand-in up, starts the manifest's launcher activity as the
 * host would and prints the texts and hints on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // the user accepts the permissions that the login screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // Robolectric's package manager answers from the manifest, so this finds whichever
        // activity the manifest declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity, which
        // stops the run before anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume, as the host would before
        // the screen is shown.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        show(activity);
        // Without -Dlogin only the first screen is printed. The value must hold three
        // colon-separated parts, since fewer make the field lookups below throw.
        String login = System.getProperty("login");
        if (login == null)
            return;
        // -Dlogin=pin:username:password types them in and taps Sign in, then shows the next screen.
        String[] fields = login.split(":");
        ((EditText) activity.findViewById(R.id.pin)).setText(fields[0]);
        ((EditText) activity.findViewById(R.id.username)).setText(fields[1]);
        ((EditText) activity.findViewById(R.id.pass)).setText(fields[2]);
        activity.findViewById(R.id.signin).performClick();
        // Either outcome ends the wait: a started activity means the sign-in went through, and a
        // toast means it was refused.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // peek leaves the Intent queued, so getNextStartedActivity can still take it below.
        if (shadowOf(activity).peekNextStartedActivity() == null) {
            // refused: the login screen's answer
            System.out.println("Login screen says: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // MainActivity is built from the Intent that the login screen started, so it gets whatever
        // extras that screen put on it.
        show(Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
    }

    private void show(Activity activity) throws InterruptedException {
        // The main screen's list fills after start-up, so the printout waits for at least one row;
        // the other screens are printed at once.
        if (activity instanceof MainActivity)
            waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getCount() > 0);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        show(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first, so texts print in layout order. A hidden view is skipped
     * together with its whole subtree.
     */
    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText is tested first because it is also a TextView. Testing TextView first would
        // print a field without its hint. Empty TextViews print nothing.
        if (view instanceof EditText)
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
    }
}

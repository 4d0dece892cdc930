package app.messages;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.messages.db.MessageDatabase;
import app.vvs.com.util.Prefs;
import server.SmsServer;

/** Starts the server stand-in with the sample data, as the README's start does. */
public abstract class AppTest {
    protected SmsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = SmsServer.start("stubs/sample-data.json");
        app = RuntimeEnvironment.getApplication();
        // one database helper per process: a new test is a new process
        Field inst = MessageDatabase.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
        MainActivity.isRunning = false;
    }

    @After
    public void stopServer() throws InterruptedException {
        // answers still in flight land in this test, not in the next one's database
        settle();
        server.stop();
    }

    /** What a successful login leaves behind, with the permissions accepted. */
    protected void loggedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Prefs.setUserPin(app, "1234");
        Prefs.setUserName(app, "alice");
        Prefs.setUserPass(app, "secret");
        Prefs.setActivationCode(app, "ACME");
    }

    /** The main screen after its inbox came in, showing the section chosen from its menu. */
    protected MainActivity main(int section) throws InterruptedException {
        loggedIn();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor(() -> list(main).getCount() == 2);
        if (section != R.id.inbox)
            shadowOf(main).clickMenuItem(section);
        return main;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent with(Class<?> type, String key, String value) {
        return new Intent(app, type).putExtra(key, value);
    }

    /** Runs the main looper until the condition holds, as the network answers come in. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives requests in flight a second to come back. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected boolean served(String name) {
        return count(name) > 0;
    }

    protected long count(String name) {
        synchronized (server.calls) {
            return server.calls.stream().filter(line -> line.contains("/" + name + ".php")).count();
        }
    }

    protected String call(String name) {
        synchronized (server.calls) {
            return server.calls.stream().filter(line -> line.contains("/" + name + ".php")).findFirst().orElse(null);
        }
    }

    /** The row of a list as the user sees it, laid out. */
    protected View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    /** Whether the row shows its sender in bold, as unread. */
    protected boolean bold(View row) {
        TextView from = (TextView) row.findViewById(R.id.from);
        return from.getTypeface() != null && (from.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    protected ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }
}

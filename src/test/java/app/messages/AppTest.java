package app.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.SmsServer;

/** Starts the server stand-in with the sample data, as the README's start does. */
public abstract class AppTest {
    protected SmsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = SmsServer.start("stubs/sample-data.json");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the network answers come in. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean served(String name) {
        synchronized (server.calls) {
            return server.calls.stream().anyMatch(line -> line.contains("/" + name + ".php"));
        }
    }
}

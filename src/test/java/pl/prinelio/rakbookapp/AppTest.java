/*
 * Base class for the Robolectric tests. Each test gets a fresh ServerStub on a fixed port and an
 * empty token, and ends only after every OkHttp call has finished. Network answers arrive on
 * OkHttp threads and post work to the paused main looper, so tests wait through await, which idles
 * that looper in a loop, rather than sleeping. Uncaught exceptions on any thread are collected and
 * turned into a test failure.
 */
package pl.prinelio.rakbookapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.ServerStub;

/**
 * Starts the server stand-in anew for each test, with no stored token. An exception that no thread
 * catches, which on a phone ends the app, fails the test.
 */
public abstract class AppTest
{
    /**
     * The default handler writes here from OkHttp threads while the test thread reads, hence a
     * copy-on-write list.
     */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server = ServerStub.start(ServerStub.PORT);
        APIHandler.setToken("");
    }

    @After
    public void stopServer() throws InterruptedException
    {
        try
        {
            // The last answers are handled first, so that a crash in them fails this test.
            awaitCallsDone();
            Thread.sleep(50);
            assertNoCrash();
        } finally
        {
            // The server is stopped in finally so the port is free for the next test's server,
            // even when a crash fails this one.
            server.stop(0);
        }
    }

    static void assertNoCrash()
    {
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }

    /** Idles the main looper until the condition holds, while OkHttp's threads answer. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 500 rounds of about 10 ms give each condition roughly five seconds before the test
        // fails.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked every round so a crash fails at once rather than as a timeout.
            assertNoCrash();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits until every request of the shared OkHttp client has been answered and handled. */
    static void awaitCallsDone() throws InterruptedException
    {
        await(() -> PrinelioApp.client.dispatcher().runningCallsCount() == 0);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    static Intent awaitStarted(Activity activity) throws InterruptedException
    {
        Intent[] started = new Intent[1];
        // An array is used because the lambda cannot assign a local. getNextStartedActivity
        // removes the intent it returns, so each call yields the next one.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Types into the login screen and presses its button. */
    static void submitLogin(LoginActivity activity, String login, String password)
    {
        ((EditText) activity.findViewById(R.id.loginInp)).setText(login);
        ((EditText) activity.findViewById(R.id.passInp)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in through the login screen and returns the intent it starts. */
    static Intent logIn(String login, String password) throws InterruptedException
    {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        submitLogin(activity, login, password);
        return awaitStarted(activity);
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pulls the layout down as a person would: it shows the wheel and tells its listener. */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException
    {
        // SwipeRefreshLayout keeps its listener in a private field, and setRefreshing(true) alone
        // does not call it, so the listener is read by reflection and called by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException
    {
        // The class comes from the intent's component, and the intent itself is handed to the
        // activity, so it sees the flags and extras the previous screen set. setup takes the
        // activity through create, start and resume. The caller's T must match that class, or the
        // cast fails where the result is used.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }
}

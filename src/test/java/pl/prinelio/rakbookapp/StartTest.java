/*
 * Tests MainActivity, the launcher screen. It checks the stored token with valid.php and then
 * opens BaseActivity or LoginActivity, or shows an error with a retry button. Each test sets the
 * token, and where needed overrides valid.php on ServerStub, before creating the screen.
 */
package pl.prinelio.rakbookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
    @Test
    public void launcherWithNoTokenOpensLogin() throws Exception
    {
        // The launch intent comes from the package manager, so this also checks which activity the
        // app starts with.
        Intent launcher = PrinelioApp.context.getPackageManager()
                .getLaunchIntentForPackage(PrinelioApp.context.getPackageName());
        MainActivity main = launch(launcher);
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void liveTokenFetchesColoursAndOpensBase() throws Exception
    {
        logIn("rakus", "rakus123");
        // Cleared so the entries found afterwards can only come from this start.
        APIHandler.colors.clear();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(BaseActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertEquals("#1E88E5", APIHandler.colors.get(1));
        assertFalse(APIHandler.colors.containsKey(4));
    }

    @Test
    public void tokenCheckReadsAnIntegerWithANewlineAndRejectsOtherText() throws Exception
    {
        logIn("rakus", "rakus123");
        // An array, so the handler reads whichever answer the test set last.
        String[] answer = {"1\n"};
        server.createContext("/valid.php", exchange -> ServerStub.send(exchange, 200, answer[0]));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent base = awaitStarted(main);
        // The trailing newline is accepted, and 1 counts as a live token.
        assertEquals(BaseActivity.class.getName(), base.getComponent().getClassName());
        // BaseActivity checks the token once more in the background, and keeps the user.
        BaseActivity first = launch(base);
        // Waits for BaseActivity's own valid.php call; no started activity means it kept the user.
        awaitCallsDone();
        assertNull(shadowOf(first).getNextStartedActivity());

        answer[0] = "Błąd bazy danych";
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        await(() -> again.findViewById(R.id.mainErrorLayout).getVisibility() == View.VISIBLE);
        // Text that is not an integer gives the interpretation error instead of the login screen.
        assertEquals(again.getString(R.string.interpretation_error), text(again, R.id.mainErrorText));
        // The saved BaseActivity intent, launched again, now fails its own check and returns to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), awaitStarted(launch(base)).getComponent().getClassName());
    }

    @Test
    public void rejectedTokenIsClearedAndLoginTellsWhy() throws Exception
    {
        APIHandler.setToken("stary");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LoginActivity login = launch(awaitStarted(main));
        // ServerStub answers 0 for an unknown token, so the token is cleared and login shows why.
        assertEquals("", APIHandler.getToken());
        assertEquals(login.getString(R.string.error_token_invalid), text(login, R.id.loginError));
    }

    @Test
    public void unreachableServerShowsErrorAndRetryChecksAgain() throws Exception
    {
        // Stopped before the screen starts, so the first check cannot connect.
        server.stop(0);
        APIHandler.setToken("stary");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(() -> main.findViewById(R.id.mainErrorLayout).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.connection_error), text(main, R.id.mainErrorText));
        assertEquals(View.GONE, main.findViewById(R.id.mainLoadingWheel).getVisibility());

        // Reassigned so stopServer stops this new server; reusing the same port keeps the app's
        // URL valid.
        server = ServerStub.start(ServerStub.PORT);
        main.findViewById(R.id.mainRetryButton).performClick();
        // Retry checks again, and the fresh server does not know the token, so login opens.
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }
}

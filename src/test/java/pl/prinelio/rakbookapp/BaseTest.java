/*
 * Tests BaseActivity after a real login against ServerStub. It covers the home page text with the
 * account's name coloured character by character, pull-to-refresh, the support page, and
 * navigation by drawer, toolbar and up arrow. It also checks what happens when the session is
 * gone. awaitHomepage and colorAt read the home page text, with colorAt expecting exactly one
 * colour span per character. One test holds ServerStub's answers until the screen is destroyed, to
 * show that late answers are dropped without a crash.
 */
package pl.prinelio.rakbookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.Response;

import stubs.ServerStub;

/** Home page, name colours, support page, navigation and the session check in BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest extends AppTest
{
    static CharSequence awaitHomepage(BaseActivity base) throws InterruptedException
    {
        TextView body = base.findViewById(R.id.homepageBody);
        // The body stays empty until user.php answers, so non-empty text means the page has
        // loaded.
        await(() -> body.getText().length() > 0);
        return body.getText();
    }

    static int colorAt(CharSequence text, int index)
    {
        // A one-character range picks the span covering just that character; any count other than
        // one fails the test.
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(index, index + 1, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getForegroundColor();
    }

    @Test
    public void homepageShowsCoinsAndColouredNameAndReloads() throws Exception
    {
        BaseActivity base = launch(logIn("nodzik", "nodzik123"));
        CharSequence welcome = awaitHomepage(base);
        assertEquals("Witaj, nodzik!\nMasz 40 RakCoinów.", welcome.toString());
        // The greeting before the name is seven characters, so index 7 is the name's first letter
        // and 12 its last (7 + 6 − 1 for a six-letter name); both carry the same colour.
        assertEquals(Color.parseColor("#43A047"), colorAt(welcome, 7));
        assertEquals(Color.parseColor("#43A047"), colorAt(welcome, 12));
        // Indices 0 to 6, the greeting before the name, carry no colour.
        assertEquals(0, ((Spanned) welcome).getSpans(0, 7, ForegroundColorSpan.class).length);

        SwipeRefreshLayout swipe = base.findViewById(R.id.homepageSwipeRefresh);
        ((TextView) base.findViewById(R.id.homepageBody)).setText("");
        pull(swipe);
        assertEquals(welcome.toString(), awaitHomepage(base).toString());
        // The wheel must also stop once the reload is done.
        await(() -> !swipe.isRefreshing());

        // A session the server has ended sends the next reload back to the start.
        Request logout = new Request.Builder().header("token", APIHandler.getToken()).url(PrinelioApp.context.getString(R.string.prinelio_url) + "auth.php?logout").build();
        try (Response response = PrinelioApp.client.newCall(logout).execute())
        {
            // ServerStub ends the session and answers 204 with no body.
            assertEquals(204, response.code());
        }
        pull(swipe);
        // user.php now answers 401, and the screen sends the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), awaitStarted(base).getComponent().getClassName());
    }

    @Test
    public void colourTwelveColoursEachCharacterInTurn() throws Exception
    {
        CharSequence welcome = awaitHomepage(launch(logIn("rakus", "rakus123")));
        assertEquals("Witaj, rakus!\nMasz 250 RakCoinów.", welcome.toString());
        int[] expected = {Color.parseColor("#FF69B4"), Color.parseColor("#FFD700"), Color.parseColor("#0BACA0"),
                Color.parseColor("#DC143C"), Color.parseColor("#FF69B4")};
        // The five letters sit at indices 7 to 11; the fifth has the first one's colour, so the
        // colours repeat after four.
        for (int i = 0; i < 5; i++)
        {
            assertEquals(expected[i], colorAt(welcome, 7 + i));
        }
    }

    @Test
    public void drawerToolbarAndUpReachEachDestination() throws Exception
    {
        BaseActivity base = launch(logIn("rakus", "rakus123"));
        awaitHomepage(base);
        NavigationView drawer = base.findViewById(R.id.nav_view);

        drawer.getMenu().performIdentifierAction(R.id.support, 0);
        await(() -> base.navController.getCurrentDestination().getId() == R.id.support);
        TextView support = base.findViewById(R.id.supportText);
        await(() -> support.getText().length() > 0);
        assertTrue(support.getText().toString().contains("Masz problem z aplikacją?"));
        assertEquals("mailto:pomoc@example.com", ((Spanned) support.getText()).getSpans(0, support.length(), URLSpan.class)[0].getURL());
        // LinkMovementMethod is what lets the link in the HTML text be clicked.
        assertTrue(support.getMovementMethod() instanceof LinkMovementMethod);

        drawer.getMenu().performIdentifierAction(R.id.homepage, 0);
        await(() -> base.navController.getCurrentDestination().getId() == R.id.homepage);

        // Choosing the current destination does nothing; another destination's id navigates.
        assertFalse(shadowOf(base).clickMenuItem(R.id.homepage));
        assertEquals(R.id.homepage, base.navController.getCurrentDestination().getId());
        assertTrue(shadowOf(base).clickMenuItem(R.id.nodzu));
        await(() -> base.navController.getCurrentDestination().getId() == R.id.nodzu);

        // The toolbar's up arrow returns to the home page.
        Toolbar toolbar = base.findViewById(R.id.baseToolbar);
        // The up arrow is found by type among the toolbar's children and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        await(() -> base.navController.getCurrentDestination().getId() == R.id.homepage);
    }

    @Test
    public void answersThatComeAfterTheScreenIsClosedAreDropped() throws Exception
    {
        logIn("rakus", "rakus123");
        CountDownLatch closed = new CountDownLatch(1);
        for (String path : new String[] {"/user.php", "/getsupporttext.php", "/nodzu.php"})
        {
            // The JDK server picks the longest matching context path, so these three paths
            // override ServerStub's catch-all for this test only. Each handler holds its answer on
            // the latch and then rejects the token, which would restart the app if the answer were
            // still handled.
            server.createContext(path, exchange -> {
                try
                {
                    closed.await();
                } catch (InterruptedException e)
                {
                    // handle may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
                ServerStub.send(exchange, 401, "Nieprawidłowy token");
            });
        }
        // Built without an intent, so it relies on the token stored by the login above.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.support, 0);
        // Waiting for each fragment's view ensures its request is in flight before the screen
        // closes.
        await(() -> controller.get().findViewById(R.id.supportText) != null);
        drawer.getMenu().performIdentifierAction(R.id.nodzu, 0);
        await(() -> controller.get().findViewById(R.id.nodzuList) != null);
        // The screen is fully destroyed before any answer is released.
        controller.pause().stop().destroy();
        closed.countDown();
        // stopServer waits for the three answers and fails if one of them crashes the app.
    }

    @Test
    public void rejectedTokenInBaseRestartsWithTaskCleared() throws Exception
    {
        APIHandler.setToken("stary");
        BaseActivity base = Robolectric.setupActivity(BaseActivity.class);
        Intent started = awaitStarted(base);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Only these two bits are compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}

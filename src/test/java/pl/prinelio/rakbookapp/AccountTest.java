/*
 * Drives the login, registration and logout screens under Robolectric against the ServerStub that
 * AppTest starts for each test, and checks both what each screen shows and the token APIHandler
 * keeps. Each test builds a screen, types into its fields and clicks. It then uses await or
 * awaitStarted so OkHttp can answer and the main looper can run the callbacks before anything is
 * asserted. Flows that succeed pass the started intent on to launch, so the next screen runs with
 * what the previous one sent.
 */
package pl.prinelio.rakbookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;

/** Log in, register and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest
{
    @Test
    public void rightPasswordStoresTokenAndOpensBase() throws Exception
    {
        // The returned intent is only recorded, not started; its target shows where the app goes
        // after a good password.
        Intent started = logIn("rakus", "rakus123");
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        // ServerStub makes a token from 24 random bytes written as two hex digits each, so 24 × 2
        // = 48 characters.
        assertEquals(48, APIHandler.getToken().length());
    }

    @Test
    public void loginScreenBranches() throws Exception
    {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // An empty field sends nothing.
        submitLogin(login, "rakus", "");
        // No await is needed here: with an empty password the wheel never appears, so the check
        // holds at once.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginLoadingWheel).getVisibility());

        submitLogin(login, "rakus", "zle");
        // ServerStub answers a wrong password with 403 and a plain-text body, and the error view
        // ends up with that same text.
        await(() -> !text(login, R.id.loginError).isEmpty());
        assertEquals("Błędny login lub hasło", text(login, R.id.loginError));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        // The token is still the empty one set in AppTest.startServer, so a failed login stores
        // nothing.
        assertEquals("", APIHandler.getToken());

        // The Go key on the password field submits.
        EditText pass = login.findViewById(R.id.passInp);
        pass.setText("rakus123");
        pass.onEditorAction(EditorInfo.IME_ACTION_GO);
        // awaitStarted takes each intent off Robolectric's queue, so the next awaitStarted sees
        // only the one the registration button starts.
        assertEquals(BaseActivity.class.getName(), awaitStarted(login).getComponent().getClassName());

        login.findViewById(R.id.goToRegistrationButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
    }

    /**
     * Sets all four fields and clicks register. An empty string leaves a field blank, which is how
     * the tests below reach each validation message.
     */
    static void fill(RegistrationActivity activity, String login, String password, String repeat, String nr)
    {
        ((EditText) activity.findViewById(R.id.loginInp)).setText(login);
        ((EditText) activity.findViewById(R.id.passInp)).setText(password);
        ((EditText) activity.findViewById(R.id.repeatPassInp)).setText(repeat);
        ((EditText) activity.findViewById(R.id.dziennikNumInp)).setText(nr);
        activity.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void newAccountIsMadeAndCanLogIn() throws Exception
    {
        RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
        fill(registration, "nowy", "tajne", "tajne", "07");
        // Success shows as a hidden register button plus text in the error view, and appears only
        // after ServerStub's 204 arrives.
        await(() -> registration.findViewById(R.id.registerButton).getVisibility() == View.GONE
                && !text(registration, R.id.registrationError).isEmpty());
        assertEquals(registration.getString(R.string.successRegistration), text(registration, R.id.registrationError));
        // The account lives only in this test's ServerStub, which AppTest starts afresh, so it is
        // gone in the next test.
        assertEquals(BaseActivity.class.getName(), logIn("nowy", "tajne").getComponent().getClassName());
    }

    @Test
    public void registrationChecksInOrderAndTakenLogin() throws Exception
    {
        RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
        fill(registration, "", "", "", "");
        // These checks are asserted without await, so they run in the screen before any request.
        // Each call fills one more field, and the message moves on to the next blank one.
        assertEquals(registration.getString(R.string.loginMandatory), text(registration, R.id.registrationError));
        fill(registration, "rakus", "", "", "");
        assertEquals(registration.getString(R.string.passMandatory), text(registration, R.id.registrationError));
        fill(registration, "rakus", "a", "", "");
        assertEquals(registration.getString(R.string.repeatpassMandatory), text(registration, R.id.registrationError));
        fill(registration, "rakus", "a", "b", "");
        assertEquals(registration.getString(R.string.dziennikNumMandatory), text(registration, R.id.registrationError));
        fill(registration, "rakus", "a", "b", "3");
        // With all four fields filled, the differing passwords a and b give the mismatch message,
        // so matching is checked last.
        assertEquals(registration.getString(R.string.passNotMatching), text(registration, R.id.registrationError));

        fill(registration, "rakus", "a", "a", "3");
        // ServerStub answers an existing login with 409 and this body, and the button comes back
        // so the user can try again.
        await(() -> text(registration, R.id.registrationError).equals("Ten login jest już zajęty"));
        assertEquals(View.VISIBLE, registration.findViewById(R.id.registerButton).getVisibility());
    }

    @Test
    public void logoutEndsSessionAndLeadsBackToLogin() throws Exception
    {
        BaseActivity base = launch(logIn("rakus", "rakus123"));
        String token = APIHandler.getToken();
        Toolbar toolbar = base.findViewById(R.id.baseToolbar);
        // true means the toolbar handled the logout item, which starts LogoutActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.logout, 0));
        LogoutActivity logout = launch(awaitStarted(base));

        await(() -> logout.findViewById(R.id.goToLoginButton).getVisibility() == View.VISIBLE);
        assertEquals(logout.getString(R.string.logout_complete) + logout.getString(R.string.logout_message),
                text(logout, R.id.logoutText));
        assertEquals("", APIHandler.getToken());
        // Asking valid.php with the old token shows that the server ended the session too:
        // ServerStub answers 0 for a token it no longer holds.
        Request valid = new Request.Builder().header("token", token).url(PrinelioApp.context.getString(R.string.prinelio_url) + "valid.php").build();
        assertEquals("0", PrinelioApp.client.newCall(valid).execute().body().string());

        logout.findViewById(R.id.goToLoginButton).performClick();
        MainActivity main = launch(awaitStarted(logout));
        // MainActivity, now without a token, goes straight on to login.
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void rejectedLogoutKeepsTokenAndRestarts() throws Exception
    {
        // ServerStub never issued this token, so the logout request gets 401.
        APIHandler.setToken("stary");
        LogoutActivity logout = Robolectric.setupActivity(LogoutActivity.class);
        // On rejection the screen starts MainActivity instead of showing the login button, and
        // leaves the stored token as it was.
        assertEquals(MainActivity.class.getName(), awaitStarted(logout).getComponent().getClassName());
        assertEquals("stary", APIHandler.getToken());
        assertEquals(View.GONE, logout.findViewById(R.id.goToLoginButton).getVisibility());
    }
}

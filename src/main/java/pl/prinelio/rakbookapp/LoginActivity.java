/*
 * Login form: posts login and password to auth.php, and on a 200 answer stores the response body
 * as the token, then loads colours and opens BaseActivity. Another status shows the body as the
 * error text, and a network failure shows the connection error. loginLock together with
 * showLoading and hideLoading keeps one request in flight, and the button stays hidden until an
 * error is written. An "err" extra on the starting intent, as MainActivity sends for an invalid
 * token, is shown on open.
 */
package pl.prinelio.rakbookapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {

    /**
     * True until onCreate has finished wiring the view, and while a login request is in flight.
     * Both network callbacks set it back to false.
     */
    boolean loginLock = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Shown before the views are wired; writeError also calls hideLoading, which here leaves
        // the button in its normal state.
        String caller_err = getIntent().getStringExtra("err");
        if (caller_err != null && !caller_err.isEmpty())
        {
            writeError(caller_err);
        }
        EditText pass = findViewById(R.id.passInp);
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The GO key on the password keyboard submits the same way as the button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onLogin(v);
                    return true;
                }
                return false;
            }
        });
        // Only now may onLogin run, once the listener is in place.
        loginLock = false;
    }

    public void onLogin(View view)
    {
        // Drops presses while the lock is set, so a second press during a request sends nothing.
        if (loginLock) return;
        EditText login = findViewById(R.id.loginInp);
        EditText pass = findViewById(R.id.passInp);
        String loginText = login.getText().toString();
        String passwordText = pass.getText().toString();
        // With an empty login or password nothing is sent and no message appears.
        if (!loginText.isEmpty() && !passwordText.isEmpty())
        {
            showLoading();
            loginLock = true;
            RequestBody rb = new FormBody.Builder()
                    .add("login", loginText)
                    .add("password", passwordText)
                    .add("time", Integer.toString(7 * 24 * 60 * 60))
                    .build();
            try
            {
                Request request = new Request.Builder()
                        .url(new URL(getString(R.string.prinelio_url)+"auth.php"))
                        .post(rb)
                        .build();
                PrinelioApp.client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        e.printStackTrace();
                        // writeError runs on the UI thread and brings the button back so the user
                        // can try again.
                        writeError(getString(R.string.connection_error));
                        loginLock = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // Released before the branch so a failed login can be retried as soon as
                        // the error shows.
                        loginLock = false;
                        if (response.code() == 200)
                        {
                            // setToken commits before goToMenu, so the colour request reads the
                            // new token; on this path the wheel stays up until BaseActivity opens.
                            APIHandler.setToken(response.body().string());
                            goToMenu();
                        } else {
                            writeError(response.body().string());
                        }
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeError(final String str)
    {
        class errRunnable implements Runnable
        {
            String str;

            public errRunnable(String str) {
                this.str = str;
            }

            @Override
            public void run()
            {
                ((TextView)findViewById(R.id.loginError)).setText(str);
                hideLoading();
            }
        }
        // Called from network callbacks, so the text and hideLoading are posted to the UI thread;
        // each error path therefore restores the button.
        runOnUiThread(new errRunnable(str));
    }

    protected void goToMenu() {
        // updateColorsAndChangeActivity opens BaseActivity even when the colour request fails.
        APIHandler.updateColorsAndChangeActivity(this, BaseActivity.class);
    }

    public void goToRegistration(View view) {
        startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
    }

    protected void hideLoading()
    {
        final View button = findViewById(R.id.loginButton);
        final View wheel = findViewById(R.id.loginLoadingWheel);
        wheel.setVisibility(View.GONE);
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
    }

    protected void showLoading()
    {
        final View button = findViewById(R.id.loginButton);
        final View wheel = findViewById(R.id.loginLoadingWheel);
        button.setEnabled(false);
        button.setVisibility(View.GONE);
        wheel.setVisibility(View.VISIBLE);

    }
}

/*
 * Collects sign-up fields, checks them locally and posts login, password and number as a form to
 * the server's user.php. registrationLock blocks a second submission while a request is pending
 * and is cleared in both callbacks. The spinner replaces the button during the request; the
 * callbacks report back through writeError, which runs on the UI thread and restores the button. A
 * 204 answer shows a success text and then hides the button for good, while any other code shows
 * the server's body as the error.
 */
package pl.prinelio.rakbookapp;

import android.os.Bundle;
import android.view.View;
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
import okhttp3.Response;

public class RegistrationActivity extends AppCompatActivity {
    TextView errorTextView;

    /**
     * Set just before the request and cleared in onFailure and onResponse; written on the network
     * thread, read on the UI thread.
     */
    boolean registrationLock = false; // true - locked

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        errorTextView = findViewById(R.id.registrationError);
    }

    public void register(View view)
    {
        if (registrationLock)
            return;

        String login = ((EditText) findViewById(R.id.loginInp)).getText().toString();
        String password = ((EditText) findViewById(R.id.passInp)).getText().toString();
        String repeatPassword = ((EditText) findViewById(R.id.repeatPassInp)).getText().toString();
        String dziennikNum = ((EditText) findViewById(R.id.dziennikNumInp)).getText().toString();
        // Checks run in this order and stop at the first failure, so only one message shows at a
        // time.
        if (login.isEmpty())
        {
            errorTextView.setText(getString(R.string.loginMandatory));
            return;
        }
        if (password.isEmpty())
        {
            errorTextView.setText(getString(R.string.passMandatory));
            return;
        }
        if (repeatPassword.isEmpty())
        {
            errorTextView.setText(getString(R.string.repeatpassMandatory));
            return;
        }
        if (dziennikNum.isEmpty())
        {
            errorTextView.setText(getString(R.string.dziennikNumMandatory));
            return;
        }
        // Exact, case-sensitive match.
        if (!password.equals(repeatPassword))
        {
            errorTextView.setText(getString(R.string.passNotMatching));
            return;
        }

        // Text that is not a whole number throws NumberFormatException here, before the lock is
        // taken; otherwise it is sent normalized, e.g. "007" as "7".
        int nr = Integer.parseInt(dziennikNum);

        registrationLock = true;
        showLoading();


        FormBody formBody = new FormBody.Builder()
                .add("login", login)
                .add("password", password)
                .add("nr", Integer.toString(nr))
                .build();

        try {
            Request register_request = new Request.Builder()
                    .url(new URL(getString(R.string.prinelio_url) + "user.php"))
                    .post(formBody)
                    .build();
            PrinelioApp.client.newCall(register_request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    writeError(getString(R.string.connection_error));
                    registrationLock = false;
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // writeError's runnable restores the button, then AsyncHideEverything's
                    // runnable, queued after it, hides it again, so the button stays gone after
                    // success.
                    if (response.code() == 204) {
                        response.close();
                        writeError(getString(R.string.successRegistration));
                        AsyncHideEverything();

                    } else {
                        // Any other code shows the raw body as the message.
                        writeError(response.body().string());
                    }
                    registrationLock = false;
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries success text as well as errors; the text and hideLoading run together on the UI
     * thread.
     */
    public void writeError(String str) {
        class errRunnable implements Runnable {
            String str;
            public errRunnable(String input) {
                str = input;
            }
            @Override
            public void run() {
                ((TextView) findViewById(R.id.registrationError)).setText(str);
                hideLoading();
            }
        }
        runOnUiThread(new errRunnable(str));
    }

    protected void AsyncHideEverything() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.registerLoadingWheel).setVisibility(View.GONE);
                findViewById(R.id.registerButton).setVisibility(View.GONE);
            }
        });
    }

    protected void hideLoading() {
        View registerButton = findViewById(R.id.registerButton);
        View radialProgressBar = findViewById(R.id.registerLoadingWheel);
        radialProgressBar.setVisibility(View.GONE);
        registerButton.setEnabled(true);
        registerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Disabling and hiding the button guards against a second tap in addition to the lock.
     */
    protected void showLoading() {
        View registerButton = findViewById(R.id.registerButton);
        View radialProgressBar = findViewById(R.id.registerLoadingWheel);
        registerButton.setEnabled(false);
        registerButton.setVisibility(View.GONE);
        radialProgressBar.setVisibility(View.VISIBLE);
    }
}

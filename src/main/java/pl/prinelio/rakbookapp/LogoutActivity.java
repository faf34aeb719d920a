/*
 * Ends the session: shows a progress message, sends the token to auth.php?logout, and on a 204
 * answer clears the stored token and reveals a button back to the login flow. Any other status or
 * a network failure sends the user straight to MainActivity with the token still stored, so it is
 * checked again there. Callbacks run off the UI thread, so writeText and showButton post their
 * work to it.
 */
package pl.prinelio.rakbookapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class LogoutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        writeText(getString(R.string.logout_in_progress)+getString(R.string.logout_message));
        try
        {
            String token = APIHandler.getToken();
            Request request = new Request.Builder()
                    .header("token", token)
                    .url(new URL(PrinelioApp.context.getString(R.string.prinelio_url)+"auth.php?logout"))
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    APIHandler.reLogIn(LogoutActivity.this);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // code() stays readable after close, which releases only the body.
                    response.close();
                    if (response.code() == 204) {
                        //Logged out
                        APIHandler.setToken("");
                        writeText(getString(R.string.logout_complete)+getString(R.string.logout_message));
                        showButton();
                    } else {
                        APIHandler.reLogIn(LogoutActivity.this);
                    }
                }
            });
        } catch (IOException e)
        {
            // A malformed URL ends here with no request sent and the progress text still showing.
            e.printStackTrace();
        }
    }

    public void writeText(final String str)
    {
        class textRunnable implements Runnable
        {
            String str;

            public textRunnable(String str) {
                this.str = str;
            }

            @Override
            public void run() {
                ((TextView) findViewById(R.id.logoutText)).setText(str);
            }
        }
        runOnUiThread(new textRunnable(str));
    }

    public void goToLogin(View view)
    {
        // Once the token is cleared, MainActivity passes straight on to LoginActivity.
        APIHandler.reLogIn(this);
    }

    protected void showButton()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.goToLoginButton).setVisibility(View.VISIBLE);
            }
        });
    }
}

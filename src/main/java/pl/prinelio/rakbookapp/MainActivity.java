/*
 * Session check, and the target of each restart through APIHandler.reLogIn. With no stored token
 * it opens LoginActivity; otherwise it asks valid.php, going on to colours and BaseActivity for a
 * positive answer, or clearing the token and opening LoginActivity with an "err" message for zero
 * or less. A network failure, another status or an unreadable body shows an error with the wheel
 * hidden, and onLogin runs the same check again.
 */
package pl.prinelio.rakbookapp;

import android.content.Intent;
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

public class MainActivity extends AppCompatActivity {

    String error = "";

    public void onLogin(View view) {
        login();
    }

    protected void login()
    {
        // The wheel stays up on the success and redirect paths; only writeError hides it.
        showLoading();
        String token = APIHandler.getToken();

        // An empty token, as setToken("") leaves after logout, skips the server and goes to login.
        if (!token.isEmpty())
        {
            try
            {
                Request request = new Request.Builder()
                        .header("token",token)
                        .url(new URL(getString(R.string.prinelio_url)+"valid.php"))
                        .build();
                PrinelioApp.client.newCall(request).enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        e.printStackTrace();
                        writeError(getString(R.string.connection_error));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // The body is an integer, and above zero means valid; surrounding
                        // whitespace is ignored and other text is an interpretation error. Other
                        // statuses show the code after the message, e.g. "... 500".
                        if (response.code() == 200)
                        {
                            int isValid;
                            try
                            {
                                isValid = Integer.parseInt(response.body().string().trim());
                            } catch (NumberFormatException e)
                            {
                                writeError(getString(R.string.interpretation_error));
                                return;
                            }
                            // goToMenu loads the colour table before BaseActivity opens, so names
                            // on the homepage get their colour.
                            if (isValid > 0) goToMenu();
                            else
                            {
                                // Clearing the token first means the next check skips the server
                                // instead of sending the same token again.
                                APIHandler.setToken("");
                                String msg = getString(R.string.error_token_invalid);
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                // LoginActivity shows this extra in its error field when it opens.
                                intent.putExtra("err",msg);
                                startActivity(intent);
                            }
                        } else
                        {
                            response.close();
                            writeError(getString(R.string.connection_error)+" "+Integer.toString(response.code()));
                        }
                    }
                });
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        } else startActivity(new Intent(MainActivity.this, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The check starts as soon as the layout exists, so the wheel is visible while it runs.
        login();
    }

    protected void writeError(final String str)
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
                ((TextView) findViewById(R.id.mainErrorText)).setText(str);
                hideLoading();
            }
        }
        // Posted to the UI thread because callers are OkHttp callbacks, and hideLoading swaps the
        // wheel for the error layout.
        runOnUiThread(new errRunnable(str));
    }

    protected void goToMenu() {
        APIHandler.updateColorsAndChangeActivity(this, BaseActivity.class);
    }

    /**
     * hideLoading and showLoading are opposites: after either call exactly one of the wheel and
     * the error layout is visible.
     */
    protected void hideLoading()
    {
        View errorRect = findViewById(R.id.mainErrorLayout);
        View wheel = findViewById(R.id.mainLoadingWheel);
        wheel.setVisibility(View.GONE);
        errorRect.setVisibility(View.VISIBLE);
    }

    protected void showLoading()
    {
        View errorRect = findViewById(R.id.mainErrorLayout);
        View wheel = findViewById(R.id.mainLoadingWheel);
        wheel.setVisibility(View.VISIBLE);
        errorRect.setVisibility(View.GONE);
    }
}

/*
 * Shows support text that the server returns as HTML, with tappable links. update sends a request
 * with the session token when the view is created and on each swipe refresh; a 200 answer is
 * rendered through writeTextHtml on the UI thread, and any other answer or a network failure calls
 * APIHandler.reLogIn.
 */
package pl.prinelio.rakbookapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class SupportFragment extends Fragment {
    View view;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Fetches the support text as HTML with the session token. Every path stops the spinner, on the
     * UI thread. An answer that comes after the fragment has left its activity is dropped.
     */
    protected void update() {

        try {
            Request request = new Request.Builder()
                    .header("token", APIHandler.getToken())
                    .url(new URL(getString(R.string.prinelio_url) + "getsupporttext.php"))
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // With no activity to pass to reLogIn, the callback stops here.
                    if (getActivity() == null) return;
                    APIHandler.reLogIn(getActivity());
                    swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (getActivity() == null) {
                        response.close();
                        return;
                    }
                    if (response.code() == 200) {
                        // The body is read here on the network thread; only the rendering is
                        // posted to the UI thread.
                        writeTextHtml(response.body().string());
                        swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                    } else {
                        response.close();
                        APIHandler.reLogIn(getActivity());
                        swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                    }
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // This catch runs on the thread that called update, the UI thread from onCreateView or
            // onRefresh, so the spinner is stopped directly.
            swipeRefresh.setRefreshing(false);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_support, container, false);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                update();
            }
        });
        // Shown before the first fetch so the screen shows loading until the text arrives.
        swipeRefresh.setRefreshing(true);
        update();
        return view;
    }

    /**
     * Html.fromHtml turns the markup into styled text, and LinkMovementMethod makes its links
     * respond to taps; this goes through the activity, so the fragment must still be attached,
     * which the caller checks just before.
     */
    public void writeTextHtml(String str) {
        class textRunnable implements Runnable {
            String str;

            public textRunnable(String str)
            {
                this.str = str;
            }

            @Override
            public void run() {
                TextView txt_view = view.findViewById(R.id.supportText);
                txt_view.setText(Html.fromHtml(str));
                txt_view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        getActivity().runOnUiThread(new textRunnable(str));
    }
}

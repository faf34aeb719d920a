/*
 * Home screen: loads the signed-in user from user.php and shows a welcome text with the coloured
 * name and coin count, reloading on each pull-to-refresh. onCreateView must set view and
 * swipeRefresh before the first update, because the callbacks write into both. The name colour
 * comes from APIHandler.colors, so it depends on the colour fetch done before BaseActivity opened.
 * Text and spinner changes reach the UI thread through writeText and swipeRefresh.post.
 */
package pl.prinelio.rakbookapp;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageFragment extends Fragment
{
    /**
     * Inflated root, kept so writeText can find homepageBody after onCreateView has returned.
     */
    View view;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Every outcome stops the spinner except a network failure, which restarts at MainActivity.
     * The callbacks run on a background thread, so the spinner is stopped on the UI thread. An
     * answer that comes after the fragment has left its activity is dropped.
     */
    protected void update()
    {
        try {
            Request request = new Request.Builder()
                    .url(new URL(getString(R.string.prinelio_url)+"user.php"))
                    .header("token", APIHandler.getToken())
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (getActivity() == null) return;
                    //reLogIn
                    APIHandler.reLogIn(getActivity());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (getActivity() == null) {
                        response.close();
                        return;
                    }
                    if (response.code() == 200) {
                        try {
                            // name, RakCoins and color must all be present with those types; a
                            // missing or mistyped one lands in the JSONException branch and shows
                            // the interpretation error.
                            JSONObject user = new JSONObject(response.body().string());
                            String username = user.getString("name");
                            int funds = user.getInt("RakCoins");
                            int color = user.getInt("color");
                            String original_str = getString(R.string.homepage_welcome, funds);
                            // The text must contain the marker @NAME@: with limit 2 the split
                            // yields two parts, e.g. "Hi @NAME@, 5 coins" gives "Hi " and ", 5
                            // coins", and the styled name goes between them. A second marker stays
                            // untouched in the tail part.
                            String[] homepageSplit = original_str.split("@NAME@", 2);
                            // TextUtils.concat keeps the colour spans of the SpannableString,
                            // which joining plain Strings would drop.
                            CharSequence outputStr = TextUtils.concat(homepageSplit[0], APIHandler.formatName(username, color), homepageSplit[1]);
                            writeText(outputStr);
                            swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            writeText(new SpannableString(getString(R.string.interpretation_error)));
                            swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                        }

                    } else {
                        response.close();
                        // A non-200 answer is treated as a lost session and restarts at
                        // MainActivity.
                        APIHandler.reLogIn(getActivity());
                        swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                    }
                }
            });

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // This catch runs on the UI thread that called update, from onCreateView or onRefresh,
            // so the spinner can be stopped directly.
            swipeRefresh.setRefreshing(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homepage, container, false);
        swipeRefresh = view.findViewById(R.id.homepageSwipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        });
        // Shows the spinner for the first load; a swipe turns it on by itself, so onRefresh only
        // needs to call update.
        swipeRefresh.setRefreshing(true);
        update();
        return view;
    }

    public void writeText(final CharSequence str)
    {
        class textRunnable implements Runnable
        {
            CharSequence str;

            public textRunnable(CharSequence str) {
                this.str = str;
            }

            @Override
            public void run() {
                ((TextView) view.findViewById(R.id.homepageBody)).setText(str);
            }
        }
        // Posted to the UI thread because callers are OkHttp callbacks on a background thread;
        // homepageBody is looked up when the runnable runs.
        getActivity().runOnUiThread(new textRunnable(str));
    }
}

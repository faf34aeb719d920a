/*
 * Static helpers shared by the activities: the session token kept in private SharedPreferences,
 * server calls that check the token or load the name colour table, and a formatter that colours
 * usernames. getToken supplies the "token" header for the requests, and setToken stores what the
 * login answer returns. updateColorsAndChangeActivity fills the static colors map, which
 * formatName reads later, so names get their server colour only after that call has completed.
 * Both network methods return at once and finish in OkHttp callbacks, which start the next
 * activity from a background thread.
 */
package pl.prinelio.rakbookapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class APIHandler
{
    /**
     * Server colour id to hex string, such as "#RRGGBB"; empty until the first successful colour
     * fetch and replaced by each one after it.
     */
    public static Map<Integer, String> colors = new HashMap<>();

    public static SharedPreferences getAPIPreferences()
    {
        // The file name comes from a string resource, and MODE_PRIVATE keeps the file to this app;
        // PrinelioApp.context must already be set when any of these helpers runs.
        return PrinelioApp.context.getSharedPreferences(
                PrinelioApp.context.getResources().getString(R.string.key_api_preferences_file),
                Context.MODE_PRIVATE);
    }

    public static String getToken()
    {
        // Returns the empty string when no token is stored; MainActivity treats that as logged out
        // and skips the server check.
        return getAPIPreferences().getString(
                PrinelioApp.context.getResources().getString(R.string.key_api_token),
                "");
    }

    public static void setToken(String token)
    {
        // commit writes synchronously, so a request built right after this call, such as the
        // colour fetch after login, already reads the new token.
        getAPIPreferences().edit().putString(
                PrinelioApp.context.getResources().getString(R.string.key_api_token),
                token)
                .commit();
    }

    /**
     * Asks the server whether the stored token is still valid. It returns at once, and later sends
     * the user to MainActivity on a network failure, a non-200 status, or a body that is not an
     * integer or parses to zero or less. Whitespace around the integer is ignored.
     */
    public static void exitIfTokenInvalid(Context context)
    {
        try
        {
            String token = getToken();
            Request request = new Request.Builder()
                    .header("token",token)
                    .url(new URL(PrinelioApp.context.getString(R.string.prinelio_url)+"valid.php"))
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    reLogIn(context);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() != 200) {
                        response.close();
                        reLogIn(context);
                        return;
                    }
                    int isValid;
                    try {
                        // Example: a body of " 1\n" trims to "1" and counts as valid, while "0",
                        // "-3" or "yes" each lead to reLogIn.
                        isValid = Integer.parseInt(response.body().string().trim());
                    } catch (NumberFormatException e) {
                        isValid = 0;
                    }
                    if (isValid <= 0) {
                        reLogIn(context);
                    }
                }
            });
        } catch (IOException e)
        {
            // A malformed URL lands here before any request is sent, so no check runs and the user
            // stays on the current screen.
            e.printStackTrace();
        }
    }

    public static void reLogIn(Context context)
    {
        Intent intent = new Intent(context,MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task so MainActivity starts alone
        // and Back cannot return to earlier screens; NEW_TASK also lets a context that is not an
        // activity start it, and NO_HISTORY keeps MainActivity off the back stack once it opens
        // another activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Fetches the colour table from color.php and then starts cls; a network failure, a non-200
     * status, a JSON error and a malformed URL each still open the activity, just with the
     * previous colours.
     */
    public static void updateColorsAndChangeActivity(Context context, Class<? extends Activity> cls)
    {
        // Built before the request so both callbacks and the catch block start the same intent.
        Intent intent = new Intent(context, cls);
        try
        {
            Request request = new Request.Builder()
                    .header("token",getToken())
                    .url(new URL(context.getResources().getString(R.string.prinelio_url)+"color.php"))
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    context.startActivity(intent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200)
                    {
                        try
                        {
                            JSONArray jc = new JSONArray(response.body().string());
                            // Cleared only after the body parses as an array, so a malformed body
                            // keeps the old table; an element that fails midway leaves only the
                            // entries read before it. Entries with a null hex are skipped, and a
                            // repeated id keeps the last hex.
                            colors.clear();
                            for(int i = 0; i < jc.length(); ++i)
                            {
                                JSONObject jo = jc.getJSONObject(i);
                                if (!jo.isNull("hex"))
                                {
                                    colors.put(jo.getInt("id"), jo.getString("hex"));
                                }
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                    context.startActivity(intent);
                }
            });
        } catch (IOException e)
        {
            e.printStackTrace();
            context.startActivity(intent);
        }

    }

    /**
     * Returns the name without colour when colorid is neither 12 nor a key in colors, for instance
     * before any colour fetch; a stored hex must be a form Color.parseColor accepts.
     */
    public static SpannableString formatName(String username, int colorid)
    {
        SpannableString sp = new SpannableString(username);

        if (colorid == 12)
        {
            // Colour id 12 cycles through four colours, one per character
            int[] colorsList = new int[]{Color.parseColor("#FF69B4"), Color.parseColor("#FFD700"),
                                         Color.parseColor("#0BACA0"), Color.parseColor("#DC143C")};

            for(int i = 0; i < username.length(); ++i)
            {
                // i%4 repeats the four colours per character: a five-letter name uses list entries
                // 0, 1, 2, 3 and then 0 again.
                sp.setSpan(new ForegroundColorSpan(colorsList[i%4]), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (colors.containsKey(colorid))
        {
            sp.setSpan(new ForegroundColorSpan(Color.parseColor(colors.get(colorid))), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }
}

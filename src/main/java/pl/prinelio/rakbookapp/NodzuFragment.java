/*
 * Builds a soundboard from a server list: each entry's audio file is cached on disk, loaded into a
 * SoundPool and given a button that plays it. update fetches the list on a background thread, and
 * each refresh discards the old buttons and pool before building new ones. soundIds and durations
 * are filled side by side, so index i names the same entry in both, and the play methods read them
 * when their buttons are clicked. Sequence and random playback chain themselves through delayed
 * Handler posts, which keep going only while their flag stays set and no refresh is running. The
 * play methods do nothing while the refresh spinner shows.
 */
package pl.prinelio.rakbookapp;

import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodzuFragment extends Fragment {
    /**
     * Replaced with a pool sized to the entry count on every successful fetch, and released by
     * update, onPause, onStop and resetNodzu.
     */
    SoundPool nodzuPool = new SoundPool.Builder().build();
    LinearLayout nodzuList;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the SoundPool id for entry i; update empties it first, so the play methods find
     * nothing to play until the next list loads.
     */
    int[] soundIds = new int[0];
    /**
     * Length in milliseconds of entry i, used as the delay before the next sequence or random
     * step.
     */
    long[] durations = new long[0];
    View view;

    Random randomGenerator;
    /**
     * Read by the pending delayed step of playRandom; clearing it ends the chain when that step
     * fires.
     */
    boolean randomPlay;
    /**
     * Read by the pending delayed step of playSequence; clearing it ends the chain when that step
     * fires.
     */
    boolean sequencePlay;

    public NodzuFragment() {

        randomGenerator = new Random();
    }

    /**
     * Resets playback, clears the list and releases the old pool, then fetches the entry list. The
     * callbacks run on an OkHttp background thread, so view changes are posted to the UI thread. An
     * answer that comes after the fragment has left its activity is dropped.
     */
    private void update() {
        // Clearing both flags first makes any delayed step still pending from the old list stop
        // instead of continuing.
        randomPlay = false;
        sequencePlay = false;
        clearButtons();
        soundIds = new int[0];
        nodzuPool.release();
        try {
            Request request = new Request.Builder()
                    .url(new URL(getString(R.string.prinelio_url) + "nodzu.php"))
                    .header("token", APIHandler.getToken())
                    .build();
            PrinelioApp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (getActivity() == null) return;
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
                            // Each element must be an object with string fields "name" and
                            // "audiofile"; a missing field throws JSONException, which ends the
                            // loop and triggers a re-login, keeping the buttons added so far.
                            JSONArray response_json_array = new JSONArray(response.body().string());
                            // Max streams equals the number of entries, so playAllAtOnce can sound
                            // every entry together. An empty list still needs one stream.
                            nodzuPool = new SoundPool.Builder()
                                    .setMaxStreams(Math.max(1, response_json_array.length()))
                                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                                    .build();
                            // One listener serves every button: it reads the sound id stored as
                            // the button's tag and plays it once at full volume on both sides,
                            // priority 1, no loop, normal rate.
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    nodzuPool.play((int) view.getTag(), 1, 1, 1, 0, 1f);
                                }
                            };
                            // Downloaded files stay in this folder across refreshes, so only
                            // entries whose file is missing are fetched again.
                            File dir = new File(getActivity().getFilesDir() + "/nodzu");
                            if (!dir.isDirectory()) {
                                dir.mkdirs();
                            }

                            soundIds = new int[response_json_array.length()];
                            durations = new long[response_json_array.length()];

                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            for (int i = 0; i < response_json_array.length(); i++) {
                                JSONObject json_object = response_json_array.getJSONObject(i);
                                String buttonName = json_object.getString("name");
                                String buttonUrl = json_object.getString("audiofile");
                                // The cache key is the name guessed from the URL alone, so two
                                // URLs that yield the same file name share one cached file.
                                String fileName = URLUtil.guessFileName(buttonUrl, null, null);

                                // The activity can go away while files download; stopping here
                                // keeps getActivity from being used as null below.
                                if (getActivity() == null) {
                                    return;
                                }
                                Button button = new Button(getActivity());
                                File nodzuFile = new File(dir, fileName);
                                if (!nodzuFile.exists()) {
                                    Request downloadRequest = new Request.Builder().url(new URL(buttonUrl)).build();
                                    // A blocking execute call is used because this whole loop
                                    // already runs on the network thread.
                                    Response downloadResponse = PrinelioApp.client.newCall(downloadRequest).execute();


                                    // A failed download stops the whole loop, so entries after it
                                    // get no button on this refresh.
                                    if (!downloadResponse.isSuccessful()) {
                                        downloadResponse.close();
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        APIHandler.reLogIn(getActivity());
                                        return;
                                    }
                                    if (downloadResponse.code() == 200) {
                                        InputStream inputStream = downloadResponse.body().byteStream();
                                        OutputStream outputStream = new FileOutputStream(nodzuFile);

                                        int current = -1;
                                        // Copies the body to disk in 4096-byte chunks. A broken
                                        // download leaves no file behind, so it is fetched again.
                                        byte[] buffer = new byte[1024*4];
                                        try {
                                            while ((current = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, current);
                                            }
                                            outputStream.flush();
                                        } catch (IOException e) {
                                            nodzuFile.delete();
                                            throw e;
                                        } finally {
                                            outputStream.close();
                                            inputStream.close();
                                        }

                                    } else {
                                        // Reached by a success code other than 200, such as 204;
                                        // nothing is written to disk for it.
                                        downloadResponse.close();
                                        APIHandler.reLogIn(getActivity());
                                    }
                                }
                                // We load the contents into Sound Pool
                                retriever.setDataSource(nodzuFile.getPath());
                                // The duration in milliseconds is later used as the delay before
                                // the next sequence or random step. A file without one gets none.
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // Example: metadata "2350" gives a 2350 ms delay; a null value
                                // gives 0, so the next step is posted with no delay.
                                durations[i] = duration == null ? 0 : Long.parseLong(duration);

                                // load returns the id at once and decodes the file in the
                                // background; priority 1 is the value passed for every entry.
                                int soundId = nodzuPool.load(nodzuFile.getPath(), 1);

                                // Storing the id at index i keeps soundIds aligned with durations
                                // and with the order of the list.
                                soundIds[i] = soundId;
                                button.setTag(soundId);
                                button.setText(buttonName);
                                button.setOnClickListener(onClickListener);
                                if (getActivity() == null) {
                                    return;
                                }
                                addNodzuButton(button);
                            }
                            retriever.release();
                            // postInvalidate is the variant meant for calls from a non-UI thread.
                            nodzuList.postInvalidate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            APIHandler.reLogIn(getActivity());
                        }
                    } else {
                        response.close();
                        APIHandler.reLogIn(getActivity());
                    }
                    // Posted to the view so the spinner is stopped on the UI thread; until then
                    // the play methods stay blocked.
                    swipeRefresh.post(() -> swipeRefresh.setRefreshing(false));
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Same cleanup as onPause: list cleared, playback stopped, pool released.
        clearButtons();
        stopNodzu();
        nodzuPool.release();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pausing clears the list, stops playback and frees the pool; the list is rebuilt only
        // when update runs again, by a refresh or a new view.
        clearButtons();
        stopNodzu();
        nodzuPool.release();
        super.onPause();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_nodzu, container, false);

        nodzuList = view.findViewById(R.id.nodzuList);

        view.findViewById(R.id.playAllAtOnceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAllAtOnce();
            }
        });
        view.findViewById(R.id.playSequenceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the chain at the first entry; each step schedules the next.
                playSequence(0);
            }
        });
        view.findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopNodzu();
            }
        });
        view.findViewById(R.id.randomButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRandom();
            }
        });


        swipeRefresh = view.findViewById(R.id.swipeRefresh);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                update();
            }
        });
        // The spinner is shown before the first fetch, which also keeps the play buttons inert
        // until the list is loaded.
        swipeRefresh.setRefreshing(true);
        update();
        return view;
    }

    /**
     * Called from the network thread, so the view is added through runOnUiThread; the caller
     * checks just before that the activity is still there.
     */
    protected void addNodzuButton(Button button) {
        class NodzuRunnable implements Runnable {
            Button button;

            public NodzuRunnable(Button obj) {

                button = obj;
            }

            @Override
            public void run() {
                nodzuList.addView(button);
            }
        }
        getActivity().runOnUiThread(new NodzuRunnable(button));
    }


    /**
     * Posted to the UI thread because update and the lifecycle callbacks call it; it needs an
     * attached activity.
     */
    private void clearButtons() {
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                nodzuList.removeAllViews();
            }
        });
    }

    /**
     * Plays every loaded entry together; the pool's stream limit equals the entry count, so none
     * is dropped for lack of streams.
     */
    private void playAllAtOnce() {
        if (swipeRefresh.isRefreshing()) {
            return;
        }
        for (int soundId: soundIds) {
            nodzuPool.play(soundId, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Plays entry i, then posts entry i+1 after durations[i] ms, checked again when it fires.
     * Example with durations {1200, 800, 500}: entry 0 at 0 ms, entry 1 at 1200 ms, entry 2 at
     * 2000 ms, and the last entry posts nothing.
     */
    private void playSequence(int i) {
        if (swipeRefresh.isRefreshing()) {
            return;
        }
        // nothing loaded, nothing to play
        if (i >= soundIds.length) {
            return;
        }
        sequencePlay = true;
        nodzuPool.play(soundIds[i], 1, 1, 1, 0, 1f);
        if (i < soundIds.length - 1) {
            if (sequencePlay) {
                // new Handler() binds to the calling thread's looper; the first call comes from a
                // click on the UI thread, and each later call runs in a runnable posted to that
                // same thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A refresh started in the meantime ends the chain, since the arrays may
                        // already describe a new list.
                        if (swipeRefresh.isRefreshing()) {
                            return;
                        }
                        if (sequencePlay) {
                            playSequence(i + 1);
                        }
                    }
                }, durations[i]);
            }
        }
    }

    /**
     * Each step picks any entry with equal chance, repeats allowed, and posts the next pick after
     * that entry's length; it runs until stopNodzu, update or a refresh ends it. Example: with 3
     * entries nextInt(3) gives 0, 1 or 2; picking 1 with 800 ms plays it and schedules the next
     * pick 800 ms later.
     */
    private void playRandom() {
        if (swipeRefresh.isRefreshing()) {
            return;
        }
        // nothing loaded, nothing to play
        if (soundIds.length == 0) {
            return;
        }
        randomPlay = true;
        final int i = randomGenerator.nextInt(soundIds.length);
        nodzuPool.play(soundIds[i], 1, 1, 1, 0, 1f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh.isRefreshing()) {
                    return;
                }
                if (randomPlay) {
                    playRandom();
                }
            }
        }, durations[i]);
    }

    private void stopNodzu() {
        randomPlay = false;
        sequencePlay = false;
        // autoPause pauses every active stream of the pool; pending delayed steps see the cleared
        // flags and do nothing.
        nodzuPool.autoPause();
    }

    /**
     * Deletes every cached audio file so the next update downloads them all again; it does not
     * start that update itself, and it leaves the folder in place.
     */
    private void resetNodzu() {
        clearButtons();
        nodzuPool.release();
        File dir = new File(getActivity().getFilesDir() + "/nodzu");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child: children) {
                new File(dir, child).delete();
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Item id 100 is what onOptionsItemSelected matches to run resetNodzu.
        menu.add(0, 100, 0, "Czyszczenie Nodza");  // groupId, itemId, order, title

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        int itemId = item.getItemId();
        if (itemId == 100) {
            resetNodzu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

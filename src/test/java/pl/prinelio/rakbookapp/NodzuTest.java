/*
 * Tests NodzuFragment, the soundboard BaseActivity shows for the nodzu destination. Each entry
 * from nodzu.php becomes a button, and its file is downloaded into the app's nodzu folder and
 * played through the fragment's SoundPool. openSoundboard logs in, registers a duration for each
 * cached file, opens the page and waits until all three buttons exist. plays counts playbacks per
 * file in Robolectric's SoundPool shadow, and idle moves the main looper's clock forward, so timed
 * playback can be checked to the millisecond.
 */
package pl.prinelio.rakbookapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.ServerStub;

/** The soundboard: stubs/nodzu.txt lists rak.wav, nodz.wav and bum.wav, given 300, 500 and 800 ms here. */
@RunWith(RobolectricTestRunner.class)
public class NodzuTest extends AppTest
{
    static final String[] FILES = {"rak.wav", "nodz.wav", "bum.wav"};
    BaseActivity base;
    NodzuFragment nodzu;
    File dir;

    @Before
    public void openSoundboard() throws Exception
    {
        base = launch(logIn("rakus", "rakus123"));
        // The cache folder. Paths built from it must match the ones the fragment plays and reads
        // metadata from.
        dir = new File(base.getFilesDir(), "nodzu");
        String[] durations = {"300", "500", "800"};
        for (int i = 0; i < FILES.length; i++)
        {
            // Stands in for the phone reading each cached file's duration.
            ShadowMediaMetadataRetriever.addMetadata(new File(dir, FILES[i]).getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durations[i]);
        }
        ((NavigationView) base.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nodzu, 0);
        awaitLoaded();
        // The fragment is the primary navigation fragment of the host inside contentFragment.
        nodzu = (NodzuFragment) base.getSupportFragmentManager().findFragmentById(R.id.contentFragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    void awaitLoaded() throws InterruptedException
    {
        await(() -> {
            LinearLayout list = base.findViewById(R.id.nodzuList);
            SwipeRefreshLayout swipe = base.findViewById(R.id.swipeRefresh);
            // The views are looked up each round because they do not exist until the page is
            // shown; the wheel must also stop, so the refresh is complete.
            return list != null && list.getChildCount() == FILES.length && !swipe.isRefreshing();
        });
    }

    int plays(int entry)
    {
        // Robolectric records SoundPool plays by the path each sound was loaded from.
        return shadowOf(nodzu.nodzuPool).getPathPlaybacks(new File(dir, FILES[entry]).getPath()).size();
    }

    void click(int id)
    {
        base.findViewById(id).performClick();
    }

    static void idle(long millis)
    {
        // Advances the paused main looper's clock by millis, running every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachEntryBecomesAButtonThatPlaysItsSound() throws Exception
    {
        LinearLayout list = base.findViewById(R.id.nodzuList);
        String[] names = {"Rak", "Nodz", "Bum"};
        for (int i = 0; i < FILES.length; i++)
        {
            assertEquals(names[i], ((Button) list.getChildAt(i)).getText().toString());
            // Each cached copy has the size of its source under stubs/nodzu, so the download was
            // complete.
            assertEquals(Files.size(new File("stubs/nodzu", FILES[i]).toPath()), new File(dir, FILES[i]).length());
        }
        list.getChildAt(1).performClick();
        assertEquals(0, plays(0));
        assertEquals(1, plays(1));

        // Play-all plays each entry once, on top of the earlier click.
        click(R.id.playAllAtOnceButton);
        assertEquals(1, plays(0));
        assertEquals(2, plays(1));
        assertEquals(1, plays(2));
    }

    @Test
    public void sequenceWaitsEachDurationAndStopEndsIt()
    {
        click(R.id.playSequenceButton);
        // The first sound starts at once. The next waits the first's 300 ms, so it has not played
        // at 299 but has at 300; the third follows 500 ms later.
        assertEquals(1, plays(0));
        idle(299);
        assertEquals(0, plays(1));
        idle(1);
        assertEquals(1, plays(1));
        idle(500);
        assertEquals(1, plays(2));

        // Pressing again restarts from the first entry.
        click(R.id.playSequenceButton);
        assertEquals(2, plays(0));
        click(R.id.stopButton);
        // This is long enough for the whole sequence, yet no second entry plays after stop.
        idle(2000);
        assertEquals(1, plays(1));
    }

    @Test
    public void randomPlaysUntilStopped()
    {
        click(R.id.randomButton);
        // One random entry plays at once.
        assertEquals(1, plays(0) + plays(1) + plays(2));
        idle(2400);
        int played = plays(0) + plays(1) + plays(2);
        // With gaps no longer than the longest sound, 800 ms, plays fall at 0 and by 800, 1600 and
        // 2400, so there are at least four.
        assertTrue(played >= 4);
        click(R.id.stopButton);
        idle(5000);
        // Five seconds later the count is unchanged, so stop cancelled the pending play.
        assertEquals(played, plays(0) + plays(1) + plays(2));
    }

    @Test
    public void filesAreReusedOnRefreshUntilTheCacheIsEmptied() throws Exception
    {
        File rak = new File(dir, FILES[0]);
        // A three-byte file cannot be mistaken for a fresh download.
        Files.write(rak.toPath(), new byte[] {1, 2, 3});
        SwipeRefreshLayout swipe = base.findViewById(R.id.swipeRefresh);
        pull(swipe);
        awaitLoaded();
        // Still three bytes: a file already in the cache is not downloaded again.
        assertEquals(3, rak.length());

        Toolbar toolbar = base.findViewById(R.id.baseToolbar);
        // The toolbar item with id 100 empties the cache folder.
        assertTrue(toolbar.getMenu().performIdentifierAction(100, 0));
        assertEquals(0, dir.list().length);
        pull(swipe);
        awaitLoaded();
        assertEquals(Files.size(new File("stubs/nodzu", FILES[0]).toPath()), rak.length());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyListStopsTheWheelAndACutDownloadIsNotKept() throws Exception
    {
        SwipeRefreshLayout swipe = base.findViewById(R.id.swipeRefresh);
        // Overrides ServerStub's list with an empty one; the wheel must still stop, with no
        // buttons made.
        server.createContext("/nodzu.php", exchange -> ServerStub.send(exchange, 200, "[]"));
        pull(swipe);
        await(() -> !swipe.isRefreshing());
        assertEquals(0, ((LinearLayout) base.findViewById(R.id.nodzuList)).getChildCount());

        // Removed so the catch-all serves the usual list again.
        server.removeContext("/nodzu.php");
        File rak = new File(dir, FILES[0]);
        rak.delete();
        // The connection ends after 10 of the 1000 bytes announced.
        server.createContext("/nodzu/rak.wav", exchange -> {
            // Announces 1000 bytes, sends 10 and closes, which cuts the download short.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        pull(swipe);
        awaitCallsDone();
        // After every call has ended, no partial rak.wav is left in the cache.
        assertFalse(rak.exists());
    }
}

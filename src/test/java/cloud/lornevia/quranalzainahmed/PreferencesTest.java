/*
 * Tests the preferences screen and the play-mode setting with Robolectric. The first test builds
 * the screen and checks its action bar and the two-entry play-mode list. It then writes DOWNLOAD
 * through that list and reads it back through PodcastPreferences.getDefaultPlayMode. The second
 * test serves a 4096-byte track from a loopback HTTP server and presses Play on the episode screen
 * once in each mode. It counts the server's requests to tell a stream from a download. Each click
 * is followed by ServiceHost.run(), because the services the screen asks for are only created and
 * started when ServiceHost serves the recorded requests.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The preferences screen and the DEFAULT_PLAY_MODE setting it keeps, which decides whether the
 * episode screen's Play streams an uncached remote track or downloads it first.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void preferencesScreenOffersThePlayModeUnderItsTitle() {
        // setup() runs create, start, resume and visible, so the toolbar and the preferences
        // fragment exist before they are looked up below.
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle());
        // The display options are a bit mask, so the AND with DISPLAY_HOME_AS_UP is non-zero only
        // when the up arrow is switched on.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull("the home arrow shows", ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertArrayEquals(new CharSequence[]{"Stream", "Download"}, mode.getEntries());
        // With nothing stored yet, the mode reads as STREAM, which is the state the episode test's
        // first round depends on.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        // setValue persists the value, so the static getter, which is given only a context, reads
        // DOWNLOAD afterwards without the screen being rebuilt.
        mode.setValue("DOWNLOAD");
        // The summary follows the chosen entry: the value DOWNLOAD maps to the entry text
        // "Download".
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        assertFalse(activity.isFinishing());
        // android.R.id.home is the item the toolbar's up arrow sends, and handling it is expected
        // to finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue("the home arrow goes back", activity.isFinishing());
    }

    @Test
    public void episodePlayStreamsOrDownloadsByPlayMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 asks the system for a free port, which is read back through server.getAddress()
        // when the track url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ep.mp3", exchange -> {
            // Each request is counted so that the test can tell a download, which fetches the
            // file, from a stream, which makes no request here.
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 4096 matches the body written on the next line, so the client
            // reads a complete file.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            // Every source plays: the episode's url and the cached copy, wherever the cache puts it.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.LENGTH, 0));
            // Builds a one-item playlist whose only track is a REMOTE_FILE, the kind whose Play
            // action depends on the play mode.
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.path = "Test/list";
            builder.items = new ArrayList<>();
            AudioItem.Builder track = new AudioItem.Builder();
            track.file = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/ep.mp3";
            track.title = "Remote";
            track.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(track.build());
            Playlist list = builder.build();

            Podcast23951_Episode episode = EpisodeScreenTest.open(list, 0);
            episode.findViewById(R.id.play).performClick();
            // The click only records a start request; run() creates AudioService, delivers the
            // intent to it and idles the main looper.
            ServiceHost.run();
            AudioService service = ServiceHost.get(AudioService.class);
            assertTrue("Stream mode streams", service.isPlaying() && service.isStreaming());
            // Zero requests: the shadow media player takes the url as its source without fetching
            // it, so streaming leaves the counter untouched.
            assertEquals(0, requests.get());
            // Stops playback through the service's own stop action so the second round starts from
            // a stopped player.
            service.onStartCommand(new android.content.Intent(service.getStopAction()), 0, 0);

            // commit() writes synchronously, so the setting is already in place when the reopened
            // episode screen handles Play.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            episode = EpisodeScreenTest.open(list, 0);
            episode.findViewById(R.id.play).performClick();
            ServiceHost.run();
            // Exactly one request means the file was fetched once and then played from the cache
            // rather than streamed again.
            assertEquals("Download mode downloads first", 1, requests.get());
            assertTrue(ServiceHost.get(AudioCacheService.class).isCached(track.file));
            assertTrue("and then plays the downloaded copy", service.isPlaying() && service.isPlayingLocalFile());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound to its
            // port; 0 means it does not wait for open exchanges.
            server.stop(0);
        }
    }
}

/*
 * Drives AudioService only through start intents built by send, then checks its getters and the
 * broadcasts collected in heard. startService registers a receiver for the service's five
 * broadcast actions before sending START, so every later broadcast in a test is recorded in order.
 * remoteList registers each track's URL with ShadowMediaPlayer so the shadow player knows its
 * length and prepare delay. idle advances the main looper's clock, so preparation, playback
 * progress and track ends happen in simulated time. The other screen tests reuse remoteList, idle
 * and the ACTION and EXTRA prefixes.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by its start commands, as the screens send them, with MediaPlayer sources
 * registered through ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes that send and the assertions join with a suffix such as PLAY or TRACK_INDEX to form
     * the service's action and extra names.
     */
    static final String ACTION = "cloud.lornevia.quranalzainahmed.audio.action.";
    static final String EXTRA = "cloud.lornevia.quranalzainahmed.extra.";
    /**
     * Length in milliseconds registered for every remote track; tests idle LENGTH + 10 ms to play
     * past a track's end.
     */
    static final int LENGTH = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, oldest first; last searches it from the end, and the error test
     * clears it to look only at what follows.
     */
    private final List<Intent> heard = new ArrayList<>();
    private AudioService service;

    @Before
    public void startService() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("cloud.lornevia.quranalzainahmed.broadcast." + name);
        }
        // Adding CATEGORY_DEFAULT lets the filter also match broadcasts that carry that category,
        // as the one sent in EpisodeScreenTest does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioServiceTest.this.heard.add(intent);
            }
        }, filter);
        // START runs before any test step, and the service instance is then fetched so tests can
        // call its methods directly alongside further commands.
        this.send("START");
        this.service = ServiceHost.get(AudioService.class);
    }

    /** A playlist of remote tracks http://localhost/N.mp3, each registered as LENGTH ms long. */
    static Playlist remoteList(int count, int prepareDelay) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Test/list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.file = "http://localhost/" + i + ".mp3";
            track.title = "Track " + i;
            track.type = AudioItem.Type.REMOTE_FILE;
            AudioItem item = track.build();
            // The item keeps its duration in seconds, so the 60000 ms LENGTH is stored as 60.
            item.duration = LENGTH / 1000;
            builder.items.add(item);
            // Without this registration the shadow player has no media info for the URL; the error
            // test relies on that by pointing a track at an unregistered URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.file), new ShadowMediaPlayer.MediaInfo(LENGTH, prepareDelay));
        }
        return builder.build();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, which is how prepare
        // delays, playback position and track completion move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends a start command; extras are TRACK_INDEX and SEEK_TO. */
    void send(String action, int... extras) {
        Intent intent = new Intent(ACTION + action, null, this.app, AudioService.class);
        // Every command carries PLAYER_TYPE 2, and the state broadcast is expected to echo that
        // value back.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        // An absent extra is left off the intent, so a bare PLAY carries no index and resumes the
        // paused track.
        if (extras.length > 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", extras[0]);
        }
        if (extras.length > 1) {
            intent.putExtra(EXTRA + "SEEK_TO", extras[1]);
        }
        this.app.startService(intent);
        ServiceHost.run();
    }

    /**
     * Returns the newest recorded broadcast whose action ends with "." plus name, or null if none
     * has been heard.
     */
    private Intent last(String name) {
        for (int i = this.heard.size() - 1; i >= 0; i--) {
            if (this.heard.get(i).getAction().endsWith("." + name)) {
                return this.heard.get(i);
            }
        }
        return null;
    }

    @Test
    public void playPauseResumeAndStopReportTheirStates() {
        Playlist list = remoteList(3, 200);
        this.service.setPlaylist(list);
        // Track 1 starts at 5000 ms; with a 200 ms prepare delay it is still Preparing here and
        // reports position -1.
        this.send("PLAY", 1, 5000);
        assertEquals(AudioService.PlaybackState.Preparing, this.service.getState());
        assertEquals("no position before the track is prepared", -1, this.service.getCurrentPosition());
        idle(200);
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(this.service.isStreaming());
        assertEquals("Track 1", this.service.getNowPlayingText());
        assertEquals(1, this.last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(5000, this.last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        Intent state = this.last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals("http://localhost/1.mp3", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).url);

        // Playing 2000 ms more takes the position from 5000 to 7000, which the pause reports both
        // from the getter and in a POSITION_CHANGED broadcast.
        idle(2000);
        this.send("PAUSE");
        assertTrue(this.service.isPaused());
        assertEquals(7000, this.service.getCurrentPosition());
        assertEquals(7000, this.last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // The 3000 ms spent paused must not advance the position, so after resuming and playing
        // 1000 ms it is 7000 + 1000 = 8000.
        idle(3000);
        this.send("PLAY");
        assertTrue("the paused track resumes where it was", this.service.isPlaying());
        idle(1000);
        assertEquals(8000, this.service.getCurrentPosition());

        this.send("STOP");
        assertEquals("Stopped", this.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertFalse(this.service.isActive());
        assertEquals(-1, this.service.getCurrentPosition());
    }

    @Test
    public void repeatAndOrderDecideWhatFollowsAtTheEnds() {
        Playlist list = remoteList(3, 0);
        this.service.setPlaylist(list);
        // Index 2 is the last of three tracks, and idling LENGTH + 10 ms plays past its end.
        this.send("PLAY", 2);
        idle(LENGTH + 10);
        assertTrue("repeat OFF stops after the last track", this.service.isStopped());
        // With repeat OFF the end of the list leaves no current index (-1); a NEXT while stopped
        // then only sets the index to 0.
        assertEquals(-1, list.getCurrentIndex());
        this.send("NEXT");
        assertEquals("stopped, NEXT only moves the current track", 0, list.getCurrentIndex());
        assertTrue(this.service.isStopped());

        // The repeat mode is set on the playlist object here and through setRepeatMode below; both
        // take effect on the service's next decision.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        this.send("PLAY", 1);
        idle(LENGTH + 10);
        assertTrue(this.service.isPlaying());
        assertEquals("ONE_TRACK plays the track again", 1, this.service.trackIndex);
        this.send("NEXT");
        assertEquals("but NEXT moves on", 2, this.service.trackIndex);

        // From track 2, reaching the end under ALL_TRACKS wraps to index 0, and PREVIOUS from 0
        // goes back to 2.
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(LENGTH + 10);
        assertEquals("ALL_TRACKS wraps to the first", 0, this.service.trackIndex);
        this.send("PREVIOUS");
        assertEquals(2, this.service.trackIndex);

        // Back on OFF, NEXT from the last track stops, and PREVIOUS on the first track keeps
        // playing index 0.
        list.repeatMode = Playlist.RepeatMode.OFF;
        this.send("NEXT");
        assertTrue(this.service.isStopped());
        this.send("PLAY", 0);
        this.send("PREVIOUS");
        assertEquals("PREVIOUS stays on the first", 0, this.service.trackIndex);
        assertTrue(this.service.isPlaying());

        // The order is read from the shared playlist, and under SHUFFLE a NEXT from track 0 is
        // expected to land on another of the three tracks.
        list.order = Playlist.Order.SHUFFLE;
        assertEquals(Playlist.Order.SHUFFLE, this.service.getOrder());
        this.send("NEXT");
        assertNotEquals("SHUFFLE picks another track", 0, this.service.trackIndex);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void playerErrorsStopAndAreBroadcast() {
        Playlist list = remoteList(2, 0);
        // Track 1's URL is registered again, this time with a player error scheduled 3000 ms into
        // playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        failing.scheduleErrorAtOffset(3000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/1.mp3"), failing);
        // Track 0 points at a URL with no registered media info, so the player refuses it on PLAY
        // without any time passing.
        list.items.get(0).url = "http://localhost/unknown.mp3";
        this.service.setPlaylist(list);

        this.send("PLAY", 0);
        assertTrue("a source the player refuses", this.service.isStopped());
        assertTrue(this.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Error: "));
        assertEquals("Stopped", this.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

        // Clearing heard means the final check sees only broadcasts from the second PLAY.
        this.heard.clear();
        this.send("PLAY", 1);
        idle(3000);
        assertTrue("an error while playing", this.service.isStopped());
        assertEquals("Error: Track 1", this.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Only the action suffix after the last dot is compared, so the ERROR broadcast must be
        // the very last one, after the Stopped state.
        assertEquals("ERROR comes after the Stopped state", "ERROR", this.heard.get(this.heard.size() - 1).getAction().replaceAll(".*\\.", ""));
    }

    @Test
    public void assetTracksPlayFromTheAppsAssets() throws Exception {
        Playlist list = remoteList(1, 0);
        // The item becomes an asset whose url is a file name; the expected asset path is
        // audioFolder, a slash and that name.
        list.items.get(0).type = AudioItem.Type.ASSET_FILE;
        list.items.get(0).url = "ep1.wav";
        list.audioFolder = "Podcast23951";
        // The media info is registered under a data source built from the asset's own file
        // descriptor, which try-with-resources closes after registering.
        try (AssetFileDescriptor afd = this.app.getAssets().openFd("Podcast23951/ep1.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        this.service.setPlaylist(list);
        this.send("PLAY", 0);
        // With no prepare delay, the asset track is playing right after PLAY and counts as a local
        // file.
        assertTrue(this.service.isPlaying());
        assertTrue(this.service.isPlayingLocalFile());
    }
}

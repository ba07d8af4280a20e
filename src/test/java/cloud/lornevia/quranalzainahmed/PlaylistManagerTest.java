/*
 * Runs Podcast23951_PlaylistManager as an intent service. Each command is an action intent built
 * from PM and EXTRA, run through ServiceHost, and judged by the last broadcast, whose action
 * suffix and STATUS extra say how it ended. The manager keeps its current playlist in a static
 * slot, cleared before each test. SAVE writes that slot to a file, LOAD fills it from the file,
 * and EXPAND builds it from resource arrays using the slot's list as a template. Playlist's cursor
 * moves, Playlist.Expander, AudioItem.areSameTrack and DateParser are also called directly.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast23951_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL with the Playlist they build,
 * store and read, and the playlist's cursor rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are named PM + action. + name, and broadcasts PM + broadcast. + name. Extras use
     * EXTRA + key.
     */
    private static final String PM = "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.";
    private static final String EXTRA = "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.";
    private static final String FILE = "Podcast23951_playlist.json";
    /**
     * One day in milliseconds is 24 × 60 × 60 × 1000 = 86400000. The max ages below are fractions
     * of it.
     */
    private static final long DAY = 86400000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so clearing it keeps one test's list out of the next.
        Podcast23951_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Sends one command to the manager, as the podcast screen does, and returns its last broadcast. */
    private Intent send(String action, Object... extras) {
        Intent intent = new Intent(PM + "action." + action, null, app, Podcast23951_PlaylistManager.class);
        // Extras come as name, value pairs, so the loop steps by two. For example, load(DAY) sends
        // FILENAME as a String and MAX_AGE_MILLISECS as a Long.
        for (int i = 0; i < extras.length; i += 2) {
            // Each value is put with its own type. A Bundle read with a getter of another type
            // returns the default instead.
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        app.startService(intent);
        ServiceHost.run();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts build up across sends, so only the last one is taken as this command's
        // answer.
        return sent.get(sent.size() - 1);
    }

    private Intent load(long maxAge) {
        return send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(int titlesId) {
        return send("EXPAND", "FILES_RES_ID", R.array.Podcast23951_track_files, "TITLES_RES_ID", titlesId,
                "DESCRIPTIONS_RES_ID", R.array.Podcast23951_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Podcast23951_track_types, "FILENAME", FILE,
                "SAVE_AFTER_EXPANDING", true);
    }

    private static String status(Intent broadcast) {
        // Strips the broadcast prefix and appends STATUS. For example, a not-loaded broadcast with
        // NOT_FOUND becomes PLAYLIST_NOT_LOADED NOT_FOUND.
        return broadcast.getAction().replace(PM + "broadcast.", "") + " "
                + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /** The template the podcast screen hands the manager before expanding. */
    private Playlist template() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Podcast23951/podcast_playlist_640756_409637_23951";
        builder.order = Playlist.Order.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.detailActivityClassName = "cloud.lornevia.quranalzainahmed.Podcast23951_Episode";
        return builder.build();
    }

    @Test
    public void savedPlaylistRoundTripsAndIsReadOnlyWhileFresh() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(load(DAY)));

        Playlist list = template();
        AudioItem item = new AudioItem();
        item.title = "Épisode 1";
        item.description = "About it";
        item.url = "http://localhost/ep1.mp3";
        item.type = AudioItem.Type.REMOTE_FILE;
        item.date = "Tue, 10 Jun 2003 04:00:00 GMT";
        item.duration = 1234;
        list.items.add(item);
        // An empty item at index 1 is made current, so both an empty entry and the cursor must
        // survive the round trip.
        list.items.add(AudioItem.empty());
        list.setCurrentIndex(1);
        list.title = "Talks";
        // Half a day old, so a one-day max age finds it fresh and a quarter-day max age finds it
        // stale.
        list.timestamp = System.currentTimeMillis() - DAY / 2;
        Podcast23951_PlaylistManager.setCurrentPlaylist(list);
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", send("SAVE", "FILENAME", FILE).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast23951_PlaylistManager.getStatus(app));

        Podcast23951_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", load(DAY).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast23951_PlaylistManager.getStatus(app));
        Playlist read = Podcast23951_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object with equal items and fields, so it was read from the
        // file.
        assertNotSame(list, read);
        assertEquals(list.items, read.items);
        // The expected values include two the template never set: audioFolder reads back as
        // Podcast23951 and updateMode as MANUAL.
        assertEquals(Arrays.asList(1, Playlist.Order.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, list.timestamp,
                        list.path, "Podcast23951", list.detailActivityClassName, "Talks", Playlist.UpdateMode.MANUAL),
                Arrays.asList(read.getCurrentIndex(), read.order, read.repeatMode, read.timestamp, read.path,
                        read.audioFolder, read.detailActivityClassName, read.title, read.updateMode));
        assertTrue(read.isSameAs(list));

        // Older than the max age, or stamped in the future: stale, unless the max age is 0.
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(load(DAY / 4)));
        // A max age of 0 loads even this half-day-old file.
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", load(0).getAction());
        // A stamp one day ahead fails the one-day max age as well.
        list.timestamp = System.currentTimeMillis() + DAY;
        Podcast23951_PlaylistManager.setCurrentPlaylist(list);
        send("SAVE", "FILENAME", FILE);
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(load(DAY)));

        // A file that is no playlist, or is cut short, cannot be read.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // Valid JSON without playlist fields still fails to load.
            out.write("{\"not\": \"a playlist\"}".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(load(DAY)));
        // A real playlist is saved, then rewritten without its last three bytes, so a truncated
        // file is what gets loaded.
        send("SAVE", "FILENAME", FILE);
        byte[] whole = java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(whole, 0, whole.length - 3);
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(load(DAY)));
        // Without a file name nothing is loaded or saved.
        assertEquals("ERROR ERROR_LOADING", status(send("LOAD")));
        assertEquals("ERROR ERROR_SAVING", status(send("SAVE")));
    }

    @Test
    public void expandingBuildsTheListFromTheArraysAndSavesIt() {
        // EXPAND needs a current playlist as its template. None is set yet, so it fails.
        assertEquals("ERROR ERROR_EXPANDING", status(expand(R.array.Podcast23951_track_titles)));

        Playlist template = template();
        Podcast23951_PlaylistManager.setCurrentPlaylist(template);
        // With SAVE_AFTER_EXPANDING true, the last broadcast after expanding is PLAYLIST_SAVED.
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", expand(R.array.Podcast23951_track_titles).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast23951_PlaylistManager.getStatus(app));
        Playlist list = Podcast23951_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Podcast23951_track_files);
        assertEquals(files.length, list.size());
        assertEquals(app.getResources().getStringArray(R.array.Podcast23951_track_titles)[1], list.getItem(1).title);
        assertEquals(files[2], list.getUrl(2));
        // Item 0 is an asset and item 2 can be downloaded, as the track types array sets.
        assertTrue(list.getItem(0).isAsset() && list.getItem(2).isDownloadable());
        // The built list stays the same list as the template under isSameAs, and keeps its path,
        // detail class, audio folder and order.
        assertTrue(list.isSameAs(template));
        assertEquals(Arrays.asList(template.path, template.detailActivityClassName, template.audioFolder, template.order),
                Arrays.asList(list.path, list.detailActivityClassName, list.audioFolder, list.order));
        assertTrue(list.timestamp > 0);

        // Arrays of unequal length: the list in hand stays, and nothing is saved.
        Podcast23951_PlaylistManager.setCurrentPlaylist(template);
        // Passing play_mode_entries as the titles gives arrays of unequal length.
        assertEquals("ERROR ERROR_EXPANDING", status(expand(R.array.play_mode_entries)));
        assertEquals(template, Podcast23951_PlaylistManager.getCurrentPlaylist());
        // The expander is used directly: an unknown track type name makes build return null and
        // sets the state to FAILED.
        Playlist.Expander expander = new Playlist.Expander("id", null);
        String[] one = {"a"};
        assertNull(expander.addTracks(one, one, one, new String[]{"NO_SUCH_TYPE"}).build());
        assertEquals(Playlist.Expander.State.FAILED, expander.state);
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        Podcast23951_PlaylistManager.setCurrentPlaylist(template());
        send("SAVE", "FILENAME", FILE);
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            // Each action gets a fresh manager, so the first round's cancel cannot carry into the
            // second.
            Podcast23951_PlaylistManager manager =
                    Robolectric.buildIntentService(Podcast23951_PlaylistManager.class).create().get();
            Intent cancel = new Intent(PM + "action.CANCEL");
            // CANCEL goes in through onStartCommand first.
            manager.onStartCommand(cancel, 0, 1);
            Intent work = new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23951_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23951_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23951_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23951_track_types);
            java.lang.reflect.Method handle = Podcast23951_PlaylistManager.class
                    .getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // The work is then run by reflection on the protected onHandleIntent, on the test
            // thread.
            handle.invoke(manager, work);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The status names the cancelled work as CANCELLED_ + action + ING, which gives
            // CANCELLED_LOADING or CANCELLED_EXPANDING.
            assertEquals("ERROR CANCELLED_" + action + "ING", status(sent.get(sent.size() - 1)));
        }
        // A cancelled expander builds nothing.
        Playlist.Expander expander = new Playlist.Expander("id", null);
        expander.addTracks(new String[0], new String[0], new String[0], new String[0]);
        expander.cancel();
        assertTrue(expander.isCancelled());
        // Once cancel is called, build returns null, even for empty arrays.
        assertNull(expander.build());
    }

    @Test
    public void cursorRulesAtTheEndsOfTheList() {
        Playlist list = template();
        list.order = Playlist.Order.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // On an empty list, next gives -1.
        assertEquals(-1, list.next(Playlist.AdvanceType.MANUAL));
        for (String url : new String[]{"u0", "u1", "u2"}) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.file = url;
            b.type = AudioItem.Type.REMOTE_FILE;
            list.items.add(b.build());
        }
        // indexOf matches by URL, and an unknown or null URL gives -1.
        assertEquals(Arrays.asList(1, -1, -1), Arrays.asList(list.indexOf("u1"), list.indexOf("u9"), list.indexOf(null)));
        // Sequential order with repeat off, starting with no current item: next goes 0, 1, 2, then
        // -1 past the end, for manual and automatic advances alike. After that, the current item
        // is null.
        assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(list.next(Playlist.AdvanceType.MANUAL),
                list.next(Playlist.AdvanceType.AUTOMATIC), list.next(Playlist.AdvanceType.MANUAL),
                list.next(Playlist.AdvanceType.AUTOMATIC)));
        assertNull(list.getCurrentItem());
        // From no current item, previous gives 0. At 0 it stays at 0 while repeat is off.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(list.previous(), list.previous()));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2, and an automatic next from 2 wraps to 0.
        assertEquals(Arrays.asList(2, 0), Arrays.asList(list.previous(), list.next(Playlist.AdvanceType.AUTOMATIC)));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance stays on 0 while a manual one moves to 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(list.next(Playlist.AdvanceType.AUTOMATIC),
                list.next(Playlist.AdvanceType.MANUAL)));
        list.order = Playlist.Order.SHUFFLE;
        // Under shuffle, each of twenty manual steps must give a valid index different from the
        // one before.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            int after = list.next(Playlist.AdvanceType.MANUAL);
            assertTrue(list.isValidIndex(after) && after != before);
        }

        Playlist other = new Playlist.Builder(app).build();
        // A freshly built playlist and null are both different lists from this one.
        assertFalse(list.isSameAs(other) || list.isSameAs(null));
        assertTrue(AudioItem.areSameTrack(list.getItem(1), list.items.get(1)));
        // Two empty items are not the same track, and neither are two nulls.
        assertFalse(AudioItem.areSameTrack(AudioItem.empty(), AudioItem.empty()) || AudioItem.areSameTrack(null, null));

        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // The offset form is 1055217600000 − 1055210400000 = 7200000 ms, two hours, earlier,
        // matching its +02:00 zone.
        assertEquals(1055210400000L, DateParser.parse("2003-06-10T04:00:00+02:00").getTime());
        // Text in neither format parses to null.
        assertNull(DateParser.parse("last week"));
    }
}

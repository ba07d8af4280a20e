/*
 * Drives the episode list activity through its transport buttons, its rows' context menus and its
 * options menu. It checks the shared AudioService, and the AudioCacheService, both taken from
 * ServiceHost, along with the labels on the rows. Only EPISODE_3 and, later, the first asset
 * episode are registered with ShadowMediaPlayer, so other remote episodes fail to play. Every user
 * action goes through click or pick, and each ends with ServiceHost.run before anything is
 * asserted. row lays the list out by hand so its child views exist.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode list screen (Podcast23951) as a user drives it: its transport buttons, the rows'
 * context menu and the options menu, with its resource playlist. Episode 3 is registered as
 * playable; episode 4 is not, so the player refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackListScreenTest {
    /**
     * This is the third entry of the resource playlist, index 2, and the only remote episode given
     * media info.
     */
    static final String EPISODE_3 = "http://localhost:8080/episodes/ep3.mp3";

    private ActivityController<Podcast23951> controller;
    private Podcast23951 activity;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        // The shadow player gets a duration of AudioServiceTest.LENGTH and no preparation delay
        // for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_3), new ShadowMediaPlayer.MediaInfo(AudioServiceTest.LENGTH, 0));
        this.controller = Robolectric.buildActivity(Podcast23951.class);
        this.controller.create().start();
        ServiceHost.run();
        this.controller.postCreate(null).resume().visible();
        ServiceHost.run();
        this.activity = this.controller.get();
        TrackInfoTest.awaitCleanup(this.activity);
        this.list = this.activity.findViewById(R.id.recycler);
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        ServiceHost.run();
    }

    private TextView row(int position, int id) {
        // The RecyclerView is not laid out by a real window, so it is measured and laid out by
        // hand. The 5000-pixel height leaves room for the rows the tests read.
        this.list.measure(0, 0);
        this.list.layout(0, 0, 1080, 5000);
        return this.list.getChildAt(position).findViewById(id);
    }

    /** Long-presses a row and returns its context menu's entries. */
    static List<String> contextMenu(View view) {
        view.performLongClick();
        // The context menu appears as an AlertDialog whose list adapter holds the MenuItems, so
        // the titles are read from there.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry with this title. */
    static void pick(View view, String title) {
        int index = contextMenu(view).indexOf(title);
        if (index < 0) {
            // The second contextMenu call long-presses again only to list the titles in the
            // failure message.
            fail(title + " not in " + contextMenu(view));
        }
        // The item is clicked through the shadow of the dialog's ListView. ServiceHost.run then
        // lets the service act on the choice.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        ServiceHost.run();
    }

    @Test
    public void transportButtonsPlayPauseStopAndMoveThroughTheList() throws Exception {
        AudioService service = ServiceHost.get(AudioService.class);
        // While nothing plays, three Next presses only move the highlight, ending on row 2, and
        // the service stays inactive.
        this.click(R.id.next);
        this.click(R.id.next);
        this.click(R.id.next);
        assertEquals("nothing plays: Next moves the highlighted row", Typeface.BOLD, this.row(2, R.id.title_text).getTypeface().getStyle());
        assertFalse(service.isActive());

        // Play starts the highlighted row, EPISODE_3. Its row then reads Streaming, and Paused
        // once Pause is pressed.
        this.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(EPISODE_3, service.getCurrentItem().url);
        assertEquals("Streaming", this.row(2, R.id.status_text).getText().toString());
        this.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", this.row(2, R.id.status_text).getText().toString());
        this.click(R.id.play);
        assertTrue(service.isPlaying());

        // Next moves the service to index 3, which has no media info. Playback fails, the service
        // stops and the track title starts with Error: .
        this.click(R.id.next);
        assertEquals("the service moves on", 3, service.trackIndex);
        assertTrue("episode 4 cannot be played", service.isStopped());
        assertTrue(((TextView) this.activity.findViewById(R.id.track_title)).getText().toString().startsWith("Error: "));
        // Prev from the failed track goes back to index 2.
        this.click(R.id.prev);
        assertEquals(2, service.trackIndex);
        this.click(R.id.play);
        assertTrue(service.isPlaying());
        this.click(R.id.stop);
        assertTrue(service.isStopped());

        // Episode 1 plays on the list; Episode 3 is then played from its own screen.
        try (AssetFileDescriptor afd = this.activity.getAssets().openFd("Podcast23951/ep1.wav")) {
            // The first asset episode is registered by its file descriptor so that it can play
            // too.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(AudioServiceTest.LENGTH, 0));
        }
        // From index 2, two Prev presses reach index 0, which then plays.
        this.click(R.id.prev);
        this.click(R.id.prev);
        this.click(R.id.play);
        assertEquals(0, service.trackIndex);
        // Clicking row 2 starts the episode screen for EPISODE_3. The list is paused and stopped,
        // as it would be behind that screen.
        this.list.getChildAt(2).performClick();
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        this.controller.pause().stop();
        ActivityController<Podcast23951_Episode> episode = Robolectric.buildActivity(Podcast23951_Episode.class, intent).setup();
        ServiceHost.run();
        // Play on the episode screen switches the shared service from episode 1 to EPISODE_3.
        episode.get().findViewById(R.id.play).performClick();
        ServiceHost.run();
        assertEquals(EPISODE_3, service.getCurrentItem().url);
        // Back on the list, which reloads its saved copy: Episode 3 stays current.
        episode.pause().stop().destroy();
        this.controller.restart().start().resume();
        ServiceHost.run();
        // The bold title marks the current item, and row 0, which played before, must no longer be
        // bold.
        assertTrue("Episode 3 stays current", EpisodeListTest.bold(this.row(2, R.id.title_text)));
        assertFalse(EpisodeListTest.bold(this.row(0, R.id.title_text)));
        this.list.getChildAt(0).performClick();
        episode = Robolectric.buildActivity(Podcast23951_Episode.class, shadowOf(this.activity).getNextStartedActivity()).setup();
        ServiceHost.run();
        // The episode screen is opened for row 0, then goto_current_track moves it to the
        // service's current item, episode 3. Its pause button shows for that item.
        episode.get().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("the episode screen goes to Episode 3", this.row(2, R.id.title_text).getText(),
                ((TextView) episode.get().findViewById(R.id.title_text)).getText());
        assertEquals(View.VISIBLE, episode.get().findViewById(R.id.pause).getVisibility());
        // Next on the list still acts on the shared service, which moves from index 2 to index 3.
        this.click(R.id.next);
        assertEquals("Next goes on to Episode 4", 3, service.trackIndex);
    }

    @Test
    public void contextAndOptionsMenusActOnTheService() {
        AudioService service = ServiceHost.get(AudioService.class);
        // The title view of row 2 is the one long-pressed, so every menu below acts on EPISODE_3.
        View row = this.row(2, R.id.title_text);
        pick(row, "Stream");
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        AudioServiceTest.idle(5000);
        assertTrue(contextMenu(row).containsAll(List.of("Pause", "Stop", "Rewind")));
        pick(row, "Pause");
        assertTrue(service.isPaused());
        // The cache service stores the paused position under the row's URL, equal to the service's
        // position.
        assertEquals("the pause position is kept for the row", service.getCurrentPosition(), ServiceHost.get(AudioCacheService.class).getProgress(EPISODE_3));
        pick(row, "Rewind");
        // After Rewind, the position is 0 within a 100 ms tolerance and the stored progress is
        // cleared as well.
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(0, ServiceHost.get(AudioCacheService.class).getProgress(EPISODE_3));
        pick(row, "Stop");
        assertTrue(service.isStopped());

        pick(row, "Stream");
        // onOptionsItemSelected returns true for the handled Stop item. The service is checked
        // only after ServiceHost.run.
        assertTrue(this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        ServiceHost.run();
        assertTrue("options menu Stop", service.isStopped());
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The repeat button steps on from the mode already set. From ALL_TRACKS, set through the
        // menu, it gives OFF with a toast, then ONE_TRACK.
        this.click(R.id.indicator_repeat);
        assertEquals("the repeat button goes on from the mode set", Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }
}

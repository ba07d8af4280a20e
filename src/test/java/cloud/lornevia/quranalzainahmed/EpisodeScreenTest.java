/*
 * Checks the episode screen against a live AudioService over playlists from
 * AudioServiceTest.remoteList. open makes the given list the playlist manager's current one and
 * starts the screen on a track index, calling ServiceHost.run after its create and start stage and
 * again once it is visible. Clicks, drags and menu picks are followed by ServiceHost.run before
 * text and visibility are read, and AudioServiceTest.idle advances simulated time for preparing,
 * playing and blinking. The last test checks the time and size strings of FormatUtils.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Locale;

/**
 * The episode screen (Podcast23951_Episode) of a playlist of remote tracks, as a user sees it:
 * its play and pause buttons, status line, seek bar and times, and its menus.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * The screen under test; a test may replace it by opening the episode again.
     */
    private Podcast23951_Episode activity;

    /** Opens the episode screen on track index of list, with the services it binds. */
    static Podcast23951_Episode open(Playlist list, int index) {
        Podcast23951_PlaylistManager.setCurrentPlaylist(list);
        Application app = RuntimeEnvironment.getApplication();
        // TRACK_INDEX selects the episode; the last test passes -1 to open the screen with none.
        Intent intent = new Intent(app, Podcast23951_Episode.class).putExtra("TRACK_INDEX", index);
        ActivityController<Podcast23951_Episode> controller = Robolectric.buildActivity(Podcast23951_Episode.class, intent);
        controller.create().start();
        ServiceHost.run();
        controller.postCreate(null).resume().visible();
        ServiceHost.run();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        ServiceHost.run();
    }

    /** Moves the bar as a finger would: its progress changes, and its listener hears it from the user. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener is called directly with fromUser true, so the screen treats the change as
        // the user's own.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        ServiceHost.run();
    }

    @Test
    public void buttonsStatusAndTimesFollowThePlayer() {
        Playlist list = AudioServiceTest.remoteList(2, 300);
        // Track 1 points at an unregistered URL, which the player refuses when the screen later
        // follows to it.
        list.items.get(1).url = "http://localhost/refused.mp3";
        this.activity = open(list, 0);
        AudioService service = ServiceHost.get(AudioService.class);
        assertEquals("Track 0", this.text(R.id.title_text));
        assertEquals("1 of 2", this.text(R.id.track_text));

        this.click(R.id.play);
        // The 300 ms prepare delay keeps the remote track Buffering until idle(300) lets it start
        // streaming; the 60000 ms length then shows as 1:00.
        assertEquals("a remote track buffers while it prepares", "Buffering…", this.text(R.id.status_text));
        AudioServiceTest.idle(300);
        assertEquals("Streaming", this.text(R.id.status_text));
        assertTrue(this.shown(R.id.pause) && !this.shown(R.id.play));
        assertEquals("1:00", this.text(R.id.time_total));
        // 3500 ms of playback shows as 0:03 because the time is written in whole seconds, just as
        // formatTime(999) gives 0:00.
        AudioServiceTest.idle(3500);
        assertEquals("0:03", this.text(R.id.time_current));
        assertEquals(3000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress(), 100);

        this.click(R.id.pause);
        assertEquals("Paused", this.text(R.id.status_text));
        assertTrue(this.shown(R.id.play) && !this.shown(R.id.pause));
        // While paused, the current time is hidden after 500 ms and shown again after another 500
        // ms.
        AudioServiceTest.idle(500);
        assertTrue("the paused time blinks", !this.shown(R.id.time_current));
        AudioServiceTest.idle(500);
        assertTrue(this.shown(R.id.time_current));

        this.click(R.id.play);
        assertEquals("Streaming", this.text(R.id.status_text));
        assertTrue(this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        ServiceHost.run();
        assertTrue(service.isStopped());
        // After stop the status line is empty and the time returns to 0:00, with play offered
        // again.
        assertEquals("", this.text(R.id.status_text));
        assertEquals("0:00", this.text(R.id.time_current));
        assertTrue(this.shown(R.id.play));

        // The service moves to track 1 (as the list's Next does); the screen follows, and shows the player's error.
        this.click(R.id.play);
        AudioServiceTest.idle(300);
        // This NEXT intent carries no PLAYER_TYPE or index; the screen learns of the change from
        // the service and moves to track 1, whose refused URL puts Error in the status line.
        RuntimeEnvironment.getApplication().startService(new Intent(AudioServiceTest.ACTION + "NEXT", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        ServiceHost.run();
        assertEquals("Track 1", this.text(R.id.title_text));
        assertEquals("Error", this.text(R.id.status_text));
    }

    @Test
    public void seekBarDragsAreRememberedAndMenusAct() {
        Playlist list = AudioServiceTest.remoteList(2, 0);
        // As the app's own episodes, the tracks give no duration.
        for (AudioItem item : list.items) {
            item.duration = 0;
        }
        this.activity = open(list, 1);
        AudioService service = ServiceHost.get(AudioService.class);
        AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        this.click(R.id.play);
        // Dragging to 30000 shows 0:30 and stores 30000 in AudioCacheService as the progress of
        // the track, keyed by its URL.
        drag(this.activity.findViewById(R.id.seekbar), 30000);
        assertEquals("0:30", this.text(R.id.time_current));
        assertEquals(30000, cache.getProgress(list.getUrl(1)));
        // The service moves on; the episode, opened again, starts where its bar was left.
        RuntimeEnvironment.getApplication().startService(new Intent(AudioServiceTest.ACTION + "PREVIOUS", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        ServiceHost.run();
        assertEquals(0, service.trackIndex);
        // Reopening track 1 while the service is on track 0 restores the bar and time from the
        // stored 30000, and play then starts there.
        this.activity = open(list, 1);
        SeekBar bar = this.activity.findViewById(R.id.seekbar);
        assertEquals("0:30", this.text(R.id.time_current));
        assertEquals(30000, bar.getProgress());
        this.click(R.id.play);
        assertEquals("Play starts where the bar was left", 30000, service.getCurrentPosition(), 100);
        assertEquals(30000, cache.getProgress(list.getUrl(1)), 100);
        // A drag on the track that is playing moves the player's position, not only the stored
        // progress.
        drag(bar, 45000);
        assertEquals("a drag seeks the playing track", 45000, service.getCurrentPosition(), 100);

        View buttons = this.activity.findViewById(R.id.buttons);
        // The buttons' context menu lists the actions for the current state; Rewind sets both the
        // position and the stored progress to 0, and once paused the menu drops Pause, leaving
        // Stop and Rewind.
        List<String> entries = PlaybackListScreenTest.contextMenu(buttons);
        assertTrue(entries.toString(), entries.containsAll(List.of("Pause", "Stop", "Rewind")));
        PlaybackListScreenTest.pick(buttons, "Rewind");
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(0, cache.getProgress(list.getUrl(1)));
        PlaybackListScreenTest.pick(buttons, "Pause");
        assertTrue(service.isPaused());
        assertEquals(List.of("Stop", "Rewind"), PlaybackListScreenTest.contextMenu(buttons));
        PlaybackListScreenTest.pick(buttons, "Stop");
        assertTrue(service.isStopped());
        // From stopped the menu offers Stream, which plays track 1 again as a remote stream.
        PlaybackListScreenTest.pick(buttons, "Stream");
        assertTrue(service.isPlaying() && service.isStreaming());

        // onNewIntent switches the screen to track 0 without changing what the service plays, so
        // going to the current track brings it back to Track 1.
        this.activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("Track 0", this.text(R.id.title_text));
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("Go to current track", "Track 1", this.text(R.id.title_text));
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opened with no track, the screen shows none and its menus and the player's broadcasts pass it by. */
    @Test
    public void withoutATrackMenusAndBroadcastsPassItBy() {
        Playlist list = AudioServiceTest.remoteList(2, 0);
        this.activity = open(list, -1);
        // With no track the context menu offers only Play.
        assertEquals(List.of("Play"), PlaybackListScreenTest.contextMenu(this.activity.findViewById(R.id.buttons)));
        // A POSITION_CHANGED broadcast for track 0's URL leaves the title empty, so the screen
        // does not adopt a track from a broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cloud.lornevia.quranalzainahmed.broadcast.POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioServiceTest.EXTRA + "FILE", list.getUrl(0)));
        ServiceHost.run();
        assertEquals("", this.text(R.id.title_text));
    }

    @Test
    public void formatUtilsFormats() {
        Application app = RuntimeEnvironment.getApplication();
        // Times round down to whole seconds: 999 ms is 0:00, 95000 ms is 1:35, and 3723000 ms is 1
        // h 2 min 3 s, written 1:02:03 once there are hours.
        assertEquals("0:00", FormatUtils.formatTime(999));
        assertEquals("1:35", FormatUtils.formatTime(95000));
        assertEquals("1:02:03", FormatUtils.formatTime(3723000));
        assertEquals("1:30", FormatUtils.formatSeconds(90));
        // 3 * 1024 + 1023 = 4095 bytes gives 3, so kilobytes are whole multiples of 1024 rounded
        // down.
        assertEquals(3, FormatUtils.toKilobytes(3 * 1024 + 1023));
        // The default locale is fixed to US so the two decimals use a point; these strings count
        // sizes in units of 1000, so 2000 bytes gives 2.00 kB.
        Locale.setDefault(Locale.US);
        assertEquals("Downloading 2.00 kB", FormatUtils.formatBytes(app, 2000, app.getString(R.string.downloading_x_bytesize)));
        assertEquals("Downloading 1.00 kB of 2.00 kB",
                FormatUtils.formatByteProgress(app, 1000, 2000, app.getString(R.string.downloading_x_of_y_bytesize)));
    }
}

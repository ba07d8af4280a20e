/*
 * Exercises the podcast screen's episode list through the activity, its RecyclerView and its
 * toolbar menu. Each test first clears the playlist manager's current playlist. start then brings
 * the activity up in two stages, calling ServiceHost.run after each, and reads the track titles
 * resource that the expected rows are compared with. rows lays the list out at a fixed phone size
 * so every row exists as a child view, and text reads one view of one row. Row clicks, long
 * presses and menu picks are checked through the intents, dialogs and toasts they produce.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The podcast screen's episode list as a user meets it: the rows the playlist manager delivers,
 * refreshing, tapping and long-pressing a row, and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    /**
     * Name of the file in app storage that the saved playlist is written to and read from; the
     * restart test writes it itself before starting.
     */
    private static final String FILE = "Podcast23951_playlist.json";
    /**
     * Set by start from the activity's resources; each assertion on rows compares with it.
     */
    private String[] titles;

    @Before
    public void setUp() {
        // The current playlist is static state shared across tests, so clearing it makes each test
        // build or load its own.
        Podcast23951_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the podcast screen and serves the services it asks for. */
    private Podcast23951 start() {
        // ServiceHost.run is called once after create and start and again after postCreate, resume
        // and visible, so each stage's service work is handled before the next.
        ActivityController<Podcast23951> controller = Robolectric.buildActivity(Podcast23951.class).create().start();
        ServiceHost.run();
        controller.postCreate(null).resume().visible();
        ServiceHost.run();
        titles = controller.get().getResources().getStringArray(R.array.Podcast23951_track_titles);
        return controller.get();
    }

    /** The list laid out on a phone-sized screen. */
    private static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact width 1080 and up to 5000 height give the list room to lay out every episode row,
        // so getChildAt(i) is row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static TextView text(RecyclerView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    static boolean bold(TextView view) {
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static boolean pick(Activity activity, int itemId) {
        // Lets pending main-thread work run first so the toolbar menu is in place, then triggers
        // the item by id and returns whether it was handled.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void startShowsOneRowPerEpisodeWithCurrentAndCacheState() {
        Podcast23951 activity = start();
        // On first start the list is built and saved, so the status is SAVED and the file exists.
        assertEquals(PlaylistStatus.SAVED, Podcast23951_PlaylistManager.getStatus(activity));
        assertTrue(activity.getFileStreamPath(FILE).exists());
        RecyclerView list = rows(activity);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list, i, R.id.title_text).getText().toString());
            assertEquals(View.GONE, text(list, i, R.id.status_text).getVisibility());
            assertFalse(bold(text(list, i, R.id.title_text)));
        }

        // The next button moves to the first episode, which the list marks.
        activity.findViewById(R.id.next).performClick();
        ServiceHost.run();
        list = rows(activity);
        // After next moves to episode 0, only that row's title is drawn bold.
        assertTrue(bold(text(list, 0, R.id.title_text)));
        assertFalse(bold(text(list, 1, R.id.title_text)));

        // A queued download shows in its row once the list is drawn again.
        String url = Podcast23951_PlaylistManager.getCurrentPlaylist().getUrl(3);
        ServiceHost.get(AudioCacheService.class).setStatus(url, CacheItem.CacheStatus.QUEUED);
        list.getAdapter().notifyDataSetChanged();
        list = rows(activity);
        assertEquals(activity.getString(R.string.cache_status_queued), text(list, 3, R.id.status_text).getText().toString());
        assertEquals(View.VISIBLE, text(list, 3, R.id.status_text).getVisibility());
    }

    @Test
    public void restartReadsTheSavedListWhileItIsFresh() throws Exception {
        // Two rounds: a file written just now, and one dated two days (2 * 86400000 ms) back; the
        // fresh one is shown as saved, the old one is passed over for the list built from the
        // resource arrays.
        for (long age : new long[]{0, 2 * 86400000L}) {
            Context context = RuntimeEnvironment.getApplication();
            Playlist.Builder builder = new Playlist.Builder(context);
            builder.path = "Podcast23951/podcast_playlist_640756_409637_23951";
            AudioItem.Builder track = new AudioItem.Builder();
            track.file = "http://localhost/saved.mp3";
            track.title = "Saved episode";
            track.type = AudioItem.Type.REMOTE_FILE;
            builder.items = Collections.singletonList(track.build());
            // The timestamp is the save time that the age in this round is measured from.
            builder.timestamp = System.currentTimeMillis() - age;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0))) {
                new Playlist.Loader(builder.build()).write(out);
            }
            // start reloads titles, so the else branch compares with the current resources.
            RecyclerView list = rows(start());
            if (age == 0) {
                assertEquals(1, list.getChildCount());
                assertEquals("Saved episode", text(list, 0, R.id.title_text).getText().toString());
            } else {
                // Too old: rebuilt from the arrays.
                assertEquals(titles.length, list.getChildCount());
                assertEquals(titles[0], text(list, 0, R.id.title_text).getText().toString());
            }
        }
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsRebuilt() {
        Podcast23951 activity = start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The first round refreshes normally; the second clears the current playlist while the
        // refresh is pending, and the manager then reports ERROR_EXPANDING.
        for (boolean fails : new boolean[]{false, true}) {
            assertTrue(pick(activity, R.id.refresh));
            // The refresh item carries an action view as its spinner until ServiceHost.run lets
            // the rebuild finish, after which it is removed.
            assertNotNull(menu.findItem(R.id.refresh).getActionView());
            if (fails) {
                // The manager finds no list to expand.
                Podcast23951_PlaylistManager.setCurrentPlaylist(null);
            }
            ServiceHost.run();
            assertNull(menu.findItem(R.id.refresh).getActionView());
            assertEquals(fails ? PlaylistStatus.ERROR_EXPANDING : PlaylistStatus.SAVED,
                    Podcast23951_PlaylistManager.getStatus(activity));
        }
        // Even after the failed refresh, the list still shows one row per title.
        assertEquals(titles.length, rows(activity).getChildCount());
    }

    @Test
    public void tappingARowOpensItsEpisode() {
        Podcast23951 activity = start();
        RecyclerView list = rows(activity);
        // A raw date string is put on item 2; the episode screen is expected to show a date,
        // visible but not as that raw text.
        Podcast23951_PlaylistManager.getCurrentPlaylist().getItem(2).date = "Tue, 10 Jun 2003 04:00:00 GMT";
        list.getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast23951_Episode.class.getName(), intent.getComponent().getClassName());

        Podcast23951_Episode episode = Robolectric.buildActivity(Podcast23951_Episode.class, intent).setup().get();
        ServiceHost.run();
        assertEquals(titles[2], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The track line counts from one, so index 2 shows as 3 of the number of titles.
        assertEquals(episode.getString(R.string.x_of_y, 3, titles.length),
                ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals(episode.getResources().getStringArray(R.array.Podcast23951_track_descriptions)[2],
                ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        TextView date = episode.findViewById(R.id.date_text);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertNotEquals("Tue, 10 Jun 2003 04:00:00 GMT", date.getText().toString());
    }

    @Test
    public void longPressOffersShareWhichSendsTheTrack() {
        Podcast23951 activity = start();
        RecyclerView list = rows(activity);
        // performLongClick returns true when the long press is handled, which here opens a dialog
        // titled with the episode.
        assertTrue(list.getChildAt(2).performLongClick());
        // A remote episode that is not cached, with downloads switched off: Stream, then Share.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(titles[2], String.valueOf(shadowOf(menu).getTitle()));
        ListView entries = menu.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            names.add(String.valueOf(entries.getAdapter().getItem(i)));
        }
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_stream),
                activity.getString(R.string.audio_context_menu_share)), names);
        // Position 1 is Share; its ACTION_SEND text is the listening_to string filled with the
        // title, a space and the track URL.
        shadowOf(entries).performItemClick(1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String url = Podcast23951_PlaylistManager.getCurrentPlaylist().getUrl(2);
        assertEquals(activity.getString(R.string.listening_to, titles[2] + " " + url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsOpenPreferencesAndTheCurrentTrack() {
        Podcast23951 activity = start();
        assertTrue(pick(activity, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(pick(activity, R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes each started intent off the queue, so null here means the
        // toast came without a new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once next has made episode 0 current, the same menu item opens the episode screen with
        // TRACK_INDEX 0.
        activity.findViewById(R.id.next).performClick();
        ServiceHost.run();
        assertTrue(pick(activity, R.id.goto_current_track));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast23951_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
    }
}

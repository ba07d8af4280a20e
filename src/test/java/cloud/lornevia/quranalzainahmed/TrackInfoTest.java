/*
 * Tests the list screen's track-info action (context-menu group 6). It also holds helpers that
 * RingtoneTest uses: starting the screen with its services, reading private fields by reflection,
 * picking a context-menu entry and polling until a condition holds. Each test changes row 0 of the
 * playlist, then calls showInfo, which picks group 6 and waits for the info dialog, and reads the
 * dialog's text views, treating a hidden view as null. Asset and remote titles come from
 * ShadowMediaMetadataRetriever. Live-stream figures come from the /7.html reply, which is the
 * current statusPage, and hold can delay that reply so a test can cancel the load while it is
 * running.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The list screen's track-info action (context-menu group 6) for asset, remote and live-stream
 * episodes; a local HTTP server plays the stream server's 7.html status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog texts are built by joining lines with this separator.
     */
    static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads the page that the test thread sets
     * between rounds.
     */
    private volatile String statusPage;
    /**
     * When set, the handler waits on this latch before replying, and the test counts it down to
     * release the reply.
     */
    private volatile CountDownLatch hold;
    private Podcast23951 activity;
    private AudioItem item;

    @Before
    public void setUp() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            if (this.hold != null) {
                try {
                    this.hold.await();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the handler goes on to reply anyway.
                    Thread.currentThread().interrupt();
                }
            }
            // The page is read once, so the status code and the body come from the same value even
            // if the test changes it in the meantime.
            final String page = this.statusPage;
            final byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A null page gives a 404 with no body (length -1), which is the "no page" case in the
            // live-stream test.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        this.activity = startScreen();
        this.item = playlist(this.activity).getItem(0);
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /** Starts the list screen with its services, as the launcher does. */
    static Podcast23951 startScreen() {
        // The controller is driven step by step so that ServiceHost can serve the services
        // requested during create and start before postCreate and resume, and again after them.
        final ActivityController<Podcast23951> controller = Robolectric.buildActivity(Podcast23951.class);
        controller.create().start();
        ServiceHost.run();
        controller.postCreate(null).resume().visible();
        ServiceHost.run();
        return controller.get();
    }

    static Playlist playlist(final Podcast23951 activity) throws Exception {
        // The screen's private playlist is returned as the same object, so changes a test makes to
        // its items are seen by the screen.
        return (Playlist) field(activity, "playlist").get(activity);
    }

    static Field field(final Object target, final String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, and throws
        // NoSuchFieldException for a field declared in a parent class.
        final Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Picks a context-menu entry of the given group for list row 0. */
    static boolean pick(final Podcast23951 activity, final int group) {
        // RoboMenu builds a menu item with the given group, item id 0 and order 0; the result is
        // whatever the screen's handler returns.
        return activity.onContextItemSelected(new RoboMenu(activity).add(group, 0, 0, "entry"));
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds. Each round sleeps 10 ms, serves pending service requests and
        // idles the main looper, so background results posted to it can arrive.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ServiceHost.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the list screen's cache cleanup passes (they run one after another in the
     * background) have ended.
     */
    static void awaitCleanup(final Podcast23951 activity) throws Exception {
        // The field holds the most recent cleanup task; because the passes run one after another,
        // that task being null or finished means all of them have ended.
        final Field task = field(activity, "cacheCleanupTask");
        waitFor(() -> {
            try {
                final AsyncTask<?, ?, ?> last = (AsyncTask<?, ?, ?>) task.get(activity);
                return last == null || last.getStatus() == AsyncTask.Status.FINISHED;
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** Shows track info of row 0 and returns the info dialog once it is up. */
    private Dialog showInfo() throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the info dialog of
        // an earlier round is dropped first.
        this.activity.removeDialog(2);
        // Group 6 is the track-info action, and the handler must report the item as handled.
        assertTrue(pick(this.activity, 6));
        // The wait requires a showing dialog that has the title view, so the progress dialog shown
        // during loading does not satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // A hidden view counts as null, so a test can assert that a whole section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetInfoShowsTitleTagAndDescription() throws Exception {
        final String path = playlist(this.activity).audioFolder + "/" + this.item.url;
        // Metadata is keyed by a data source; this transform names a descriptor by its offset, so
        // the asset's descriptor matches the key added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = this.activity.getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening");
        }
        final Dialog dialog = this.showInfo();
        // The title reads as the episode title, a blank line, then the tag title, for example
        // "<title>" NL NL "Opening".
        assertEquals(this.item.title + NL + NL + "Opening", text(dialog, R.id.title_text));
        assertEquals(this.item.description, text(dialog, R.id.description_text));
        // An asset shows no stream-status section.
        assertNull(text(dialog, R.id.shoutcast_text));

        // An asset that cannot be opened ends with a toast instead.
        this.item.url = "missing.wav";
        // The same action again, now with an asset that cannot be opened.
        assertTrue(pick(this.activity, 6));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No description is available for " + this.item.title + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileInfoReadsTheUrl() throws Exception {
        this.item.type = AudioItem.Type.REMOTE_FILE;
        this.item.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/ep.mp3";
        // A remote file's metadata is keyed by the url string itself.
        ShadowMediaMetadataRetriever.addMetadata(this.item.url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        final Dialog dialog = this.showInfo();
        assertEquals(this.item.title + NL + NL + "Tagged", text(dialog, R.id.title_text));
        assertEquals(this.item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamInfoReadsTheStatusPage() throws Exception {
        this.item.type = AudioItem.Type.LIVE_STREAM;
        // Only /7.html has a handler on this server, so any status figures shown must come from
        // that page.
        this.item.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/;stream.mp3";
        // Reading the assertions below, the fields map as 12 to listeners, 1 to online, 40 to
        // peak, 100 to maximum, 9 to unique and 128 to bitrate, and the rest is the song title,
        // with &amp; decoded to &.
        this.statusPage = "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>";
        Dialog dialog = this.showInfo();
        assertEquals(this.item.title + NL + NL + "Band & Co - Song, Live", text(dialog, R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));

        // No page: the dialog still opens, with the episode's own title only.
        this.statusPage = null;
        // The page is now null, so the server answers 404.
        dialog = this.showInfo();
        assertEquals(this.item.title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // Cancelling the progress dialog stops the loader: no info dialog follows.
        this.statusPage = "1,1,1,1,1,1,Late";
        // The latch holds back the server's reply, so the loader is still running when the
        // progress dialog is cancelled.
        this.hold = new CountDownLatch(1);
        // The reset makes getLatestDialog return the progress dialog this pick opens.
        ShadowDialog.reset();
        pick(this.activity, 6);
        // The task is kept before the cancel, because the cancel clears the field, as the
        // assertion below checks.
        final TrackMetadataLoader<?> task = this.activity.trackInfoTask;
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(this.activity.trackInfoTask);
        // Releases the held reply so the cancelled task can reach FINISHED.
        this.hold.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The progress dialog is still the latest dialog and is hidden, so no info dialog was
        // shown after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void shortOrGarbledStatusLinesGiveNoFigures() throws Exception {
        this.item.type = AudioItem.Type.LIVE_STREAM;
        this.item.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        // The pages have six fields with no title, are empty, are HTML with no comma list, or have
        // a word in the peak field; each yields only the episode title and no status.
        for (String page : new String[]{"12,1,40,100,9,128", "", "<html><body>Server busy</body></html>",
                "12,1,forty,100,9,128,Song"}) {
            this.statusPage = page;
            final Dialog dialog = this.showInfo();
            // The page is passed as the assertion message, so a failure names the case that broke.
            assertEquals(page, this.item.title, text(dialog, R.id.title_text));
            assertNull(page, text(dialog, R.id.shoutcast_text));
        }
        // Extra fields belong to the song title, which may hold commas.
        this.statusPage = "0,0,0,0,0,64,A, B, C";
        final Dialog dialog = this.showInfo();
        assertEquals(this.item.title + NL + NL + "A, B, C", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is offline"));
    }
}

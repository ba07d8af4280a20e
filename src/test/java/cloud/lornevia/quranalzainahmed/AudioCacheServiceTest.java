/*
 * Runs the audio cache against a loopback HttpServer whose reply depends on the path. Paths
 * starting with /missing get a 404, /page gets an HTML body, and every other path gets SIZE bytes
 * of audio in two halves. For /held paths the handler thread waits on the start latch before the
 * first half and on the release latch before the second, and it signals halfSent in between, so a
 * test can watch a download mid-transfer. Tests drive the screens and services through
 * ServiceHost. Where work finishes on background threads, they idle the main looper in polling
 * loops until the expected status or text shows, or give up after a bounded wait.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache as the episode screen uses it: downloads from a local HTTP server, cancel,
 * delete, refusals, and the cache file kept across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the package's action, extra and broadcast names, e.g. P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "cloud.lornevia.quranalzainahmed.";
    /**
     * 64 KiB = 65536 bytes, sent as two halves of 32768. That is why the progress text in the
     * first test reads 32768 of 65536 bytes.
     */
    private static final int SIZE = 64 * 1024;

    private HttpServer server;
    private String base;
    /**
     * Counts every request the server receives, including the 404 and HTML ones; tests assert it
     * to show which downloads reached the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** Released by the test to let a held reply send its first half, then its second half. */
    private final CountDownLatch start = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down by the server thread once the first half of a held reply has been flushed, so
     * the test knows partial progress can now be reported.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // In DOWNLOAD play mode, Play on the episode screen queues a download instead of
        // streaming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 makes the system pick a free port, and a backlog of 0 means the default backlog.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A startsWith match, so any url under /missing/ also gets a 404; length -1 means the
            // reply has no body.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                byte[] html = "<html>login</html>".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, html.length);
                exchange.getResponseBody().write(html);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The full length is declared before any byte is sent, so the client knows the
                // total of 65536 while only half has arrived.
                exchange.sendResponseHeaders(200, SIZE);
                OutputStream out = exchange.getResponseBody();
                boolean held = path.startsWith("/held");
                if (held) await(start);
                out.write(new byte[SIZE / 2]);
                out.flush();
                // The flush at 315 comes before the countdown, so the test is only woken after the
                // first half has been handed to the client.
                if (held) {
                    halfSent.countDown();
                    await(release);
                }
                out.write(new byte[SIZE / 2]);
            }
            exchange.close();
        });
        server.start();
        // The port is read back after start because port 0 only gets its real number once the
        // server is bound.
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Waits at most 20 seconds and ignores whether the latch was released, so a held reply goes on
     * after the timeout rather than blocking for good. An interrupt is re-flagged on the thread
     * instead of being swallowed.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void tearDown() {
        // Both latches are released before the server stops, so a handler still holding a reply
        // can finish instead of waiting out its 20 seconds.
        start.countDown();
        release.countDown();
        server.stop(0);
    }

    //region Helpers

    private static AudioItem remote(String url) {
        // Builds a REMOTE_FILE track titled "Episode" for the url.
        AudioItem.Builder b = new AudioItem.Builder();
        b.file = url;
        b.title = "Episode";
        b.type = AudioItem.Type.REMOTE_FILE;
        return b.build();
    }

    /** Opens the episode screen on track index of a playlist of urls and lets it bind its services. */
    private Podcast23951_Episode openEpisode(int index, String... urls) {
        // A new playlist is built only when none is current or for index 0. Calls with a higher
        // index reuse the current list, so every open of the refusal test resolves its index
        // against the four urls built when i is 0.
        if (Podcast23951_PlaylistManager.getCurrentPlaylist() == null || index == 0) {
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.path = "Podcast23951/feed";
            builder.items = new ArrayList<>();
            for (String url : urls) builder.items.add(remote(url));
            Podcast23951_PlaylistManager.setCurrentPlaylist(builder.build());
        }
        Intent intent = new Intent(app, Podcast23951_Episode.class).putExtra("TRACK_INDEX", index);
        // setup() runs create, start, postCreate, resume and visible before ServiceHost.run lets
        // the screen's services connect.
        ActivityController<Podcast23951_Episode> controller =
                Robolectric.buildActivity(Podcast23951_Episode.class, intent).setup();
        ServiceHost.run();
        return controller.get();
    }

    /**
     * Fetched from ServiceHost on each call rather than kept, so every test sees the service
     * instance that is current at the time.
     */
    private static AudioCacheService cache() {
        return ServiceHost.get(AudioCacheService.class);
    }

    private static String status(Podcast23951_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    /** Idles the main looper until the url's cache status is one of the given ones. */
    private static void awaitStatus(String url, CacheItem.CacheStatus... wanted) throws InterruptedException {
        List<CacheItem.CacheStatus> list = java.util.Arrays.asList(wanted);
        // Polls up to 6000 times with a 5 ms sleep, so it gives up after about 30 seconds. Each
        // round idles the main looper so that status broadcasts posted from background threads are
        // delivered.
        for (int i = 0; i < 6000 && !list.contains(cache().getStatus(url)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the assertion message is the status actually reached.
        assertTrue(cache().getStatus(url).toString(), list.contains(cache().getStatus(url)));
    }

    /** How many broadcasts of the action were sent; reads a copy, as background threads may add more. */
    private int sent(String action) {
        int count = 0;
        // Counts every broadcast sent with that action, including ones sent by earlier steps of
        // the same test.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) count++;
        }
        return count;
    }

    //endregion

    /** Play in Download mode downloads the track with progress, then plays the cached file. */
    @Test
    public void playInDownloadModeDownloadsThenPlaysFromCache() throws Exception {
        String url = base + "held/ep1.mp3";
        Podcast23951_Episode screen = openEpisode(0, url);
        screen.findViewById(R.id.play).performClick();
        // The status is QUEUED right after the click, before any service work has run.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getStatus(url));
        ServiceHost.run(false);
        awaitStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        // The held reply has not sent a byte yet, so the status text shows no sizes.
        assertEquals("Downloading", status(screen));
        start.countDown();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        ProgressBar bar = screen.findViewById(R.id.download_progress);
        // The expected text uses the same Formatter as the screen, e.g. 32768 of 65536 bytes in
        // the device's size format.
        String expected = "Downloading " + Formatter.formatFileSize(app, SIZE / 2) + " of "
                + Formatter.formatFileSize(app, SIZE);
        // The same bounded poll as awaitStatus, but on the screen's text, because progress does
        // not change the cache status.
        for (int i = 0; i < 6000 && !status(screen).equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(expected, status(screen));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getStatus(url));
        release.countDown();
        // Only after the second half is released can the download finish. With autoplay the status
        // then moves on to PLAYING.
        awaitStatus(url, CacheItem.CacheStatus.PLAYING);
        String path = cache().getFilePath(url);
        assertTrue(path.startsWith(cache().getCachePath()));
        // The file holds all 65536 bytes, both halves.
        assertEquals(SIZE, new File(path).length());
        assertTrue(cache().isCached(url));
        assertEquals(View.GONE, bar.getVisibility());
        // Robolectric's ShadowMediaPlayer needs media info registered for a data source before it
        // can play it; this one is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceHost.run();
        assertTrue(ServiceHost.get(AudioService.class).isPlayingLocalFile());

        // a second request answers ALREADY_IN_CACHE and fetches nothing
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        ServiceHost.run();
        assertTrue(sent(P + "AudioCache.broadcast.ALREADY_IN_CACHE") > 0);
        // Still one request in total: the repeated DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
    }

    /** Cancel Download in the options menu stops a running download; a queued one goes on. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "held/ep2.mp3";
        // Not held, so once the held download is cancelled this one completes at once.
        String queued = base + "ep5.mp3";
        Podcast23951_Episode screen = openEpisode(0, url, queued);
        screen.findViewById(R.id.play).performClick();
        ServiceHost.run(false);
        awaitStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        cache().download(queued, false, false);
        ServiceHost.run(false);
        // cancelled once the transfer is open, while it waits for its data
        for (int i = 0; i < 2000 && requests.get() == 0; i++) Thread.sleep(5);
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        // The menu item only sends a CANCEL intent to FileDownloader, which this test reads back
        // before letting any service run.
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).peekNextStartedService().getAction());
        ServiceHost.run(false);
        // The downloader must stay alive after the cancel, as the queued download still needs it.
        assertFalse("the downloader stays for the queued download",
                shadowOf(ServiceHost.get(FileDownloader.class)).isStoppedBySelf());
        // Both latches are released so the held reply completes and the cancelled worker gets to
        // the point where it sees the cancel.
        start.countDown();
        release.countDown();
        // the worker reads on, stops, deletes its file and then reports CANCELLED, once
        awaitStatus(url, CacheItem.CacheStatus.CANCELLED);
        awaitStatus(queued, CacheItem.CacheStatus.DOWNLOADED);
        // Exactly one CANCELLED and one DOWNLOADED broadcast: one for each url.
        assertEquals(1, sent(P + "FileDownloader.broadcast.CANCELLED"));
        assertEquals("Cancelled", status(screen));
        assertEquals(1, sent(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(cache().isCached(url));
        // The cancelled download leaves no partial file at its cache path.
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertTrue(cache().isCached(queued));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
    }

    /** Downloads url through the AudioCache.action.DOWNLOAD start command, without autoplay. */
    private void download(String url) {
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        ServiceHost.run();
    }

    /** Delete in the options menu removes the downloaded file. */
    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        // Not a /held path, so the whole file is served at once.
        String url = base + "ep3.mp3";
        Podcast23951_Episode screen = openEpisode(0, url);
        download(url);
        // The screen shows Downloaded and not Playing, because this download was started without
        // autoplay.
        assertEquals("Downloaded", status(screen));
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());
        shadowOf(screen).clickMenuItem(R.id.delete);
        // After a delete the entry goes back to READY and is not removed.
        awaitStatus(url, CacheItem.CacheStatus.READY);
        assertTrue(sent(P + "AudioCache.broadcast.DELETED") > 0);
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        assertEquals("Deleted", status(screen));
        assertEquals("Downloaded file deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** An HTML reply, an HTTP error or an unreachable host end in ERROR; no network refuses. */
    @Test
    public void refusalsAndErrorsShowOnEpisodeScreen() throws Exception {
        // The socket is bound to a free loopback port and closed again, so a connection to that
        // port is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + closed.getLocalPort() + "/ep.mp3";
        closed.close();
        String[] urls = {base + "page.mp3", base + "missing.mp3", unreachable, base + "ep4.mp3"};
        // Checked with startsWith, as the full status text may carry more after the message.
        String[] messages = {"Error: Unacceptable content-type.", "Error: HTTP 404 Not Found",
                "Error: Connection refused"};
        for (int i = 0; i < 3; i++) {
            String[] c = {urls[i], messages[i]};
            // With i equal to 0 this builds a playlist of all four urls; for i of 1 and 2 it
            // reuses that list and opens the track at index i.
            Podcast23951_Episode screen = openEpisode(i, urls);
            screen.findViewById(R.id.play).performClick();
            ServiceHost.run();
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(c[0]));
            assertTrue(status(screen), status(screen).startsWith(c[1]));
            // A failed download leaves no file at its cache path.
            assertFalse(new File(cache().getFilePath(c[0])).exists());
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the download is refused before it is queued.
        shadowOf(cm).setActiveNetworkInfo(null);
        String url = urls[3];
        Podcast23951_Episode screen = openEpisode(3, urls);
        screen.findViewById(R.id.play).performClick();
        assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        ServiceHost.run();
        // The refused url never got a cache entry, so its status stays NONE.
        assertEquals(CacheItem.CacheStatus.NONE, cache().getStatus(url));
        // Only page.mp3 and missing.mp3 reached the server: the closed port refused its
        // connection, and the last url was never requested.
        assertEquals(2, requests.get());
    }

    /**
     * Starts AudioCacheService with its START action so that cache() has an instance.
     */
    private void startCache() {
        app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        ServiceHost.run();
    }

    /** The cache file written on save is loaded again by a new service after a restart. */
    @Test
    public void cacheSurvivesRestart() throws Exception {
        String url = base + "ep5.mp3";
        startCache();
        cache().selectFile("Podcast23951_cache.dat");
        ServiceHost.run();
        assertFalse(cache().contains(url)); // no file yet: an empty cache
        // createFilePath gives a path inside the cache directory. An empty file is created there
        // because isCached needs the file to exist as well as the downloaded mark.
        File file = new File(cache().createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache().setFilePath(url, file.getPath());
        cache().setDownloaded(url, true);
        // Progress 4500 with PAUSED, so the restart check covers both status and progress.
        cache().setStatus(url, 4500, CacheItem.CacheStatus.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Podcast23951_cache.dat"));
        ServiceHost.run();
        assertTrue(sent(P + "AudioCache.broadcast.SAVED") > 0);

        // Built directly by Robolectric, not through ServiceHost, and it holds no entries until
        // selectFile loads the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.contains(url));
        restarted.selectFile("Podcast23951_cache.dat");
        ServiceHost.run();
        assertTrue(restarted.isCached(url));
        assertEquals(file.getPath(), restarted.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.PAUSED, restarted.getStatus(url));
        assertEquals(4500, restarted.getProgress(url));
    }

    /** The list screen's cleanup fixes entries whose file is gone and restarts queued downloads. */
    @Test
    public void listCleanupFixesEntriesAndRestartsQueuedDownloads() throws Exception {
        // Both urls are under /missing/, so any download restarted from them ends in a 404.
        String queued = base + "missing/ep3.mp3";
        String gone = base + "missing/ep4.mp3";
        // The saved cache map is written straight to the cache file, so the app's own load reads
        // these two entries.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setStatus(queued, CacheItem.CacheStatus.QUEUED);
        saved.setStatus(gone, CacheItem.CacheStatus.DOWNLOADED);
        saved.setDownloaded(gone, true);
        // gone.mp3 is never created, so this entry is marked downloaded while its file is absent.
        saved.setFilePath(gone, new File(app.getFilesDir(), "gone.mp3").getPath());
        saved.write(app.getFileStreamPath("Podcast23951_cache.dat"));

        // a list saved by an earlier start, which is there when the cache has loaded
        Playlist.Builder savedList = new Playlist.Builder(app);
        savedList.path = "Podcast23951/podcast_playlist_640756_409637_23951";
        // A current timestamp is given to the saved list.
        savedList.timestamp = System.currentTimeMillis();
        savedList.items = new ArrayList<>();
        for (String url : new String[]{queued, gone}) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.file = url;
            track.type = AudioItem.Type.REMOTE_FILE;
            savedList.items.add(track.build());
        }
        // Mode 0 is Context.MODE_PRIVATE; the saved list is written where the app reads it at
        // start.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast23951_playlist.json", 0))) {
            new Playlist.Loader(savedList.build()).write(out);
        }

        Podcast23951 list = Robolectric.buildActivity(Podcast23951.class).setup().get();
        // the cleanup passes run in the background once the services connect and the cache has
        // loaded; the download they restart is served as it comes (its server answers 404)
        ServiceHost.run();
        TrackInfoTest.awaitCleanup(list);
        ServiceHost.run();
        assertTrue(sent(P + "FileDownloader.broadcast.DOWNLOADING") > 0);
        // The downloaded mark of the entry whose file is gone has been cleared.
        assertFalse(cache().getItem(gone).downloaded);

        // the download's status changes (DOWNLOADING, then its outcome) redraw the rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = list.findViewById(R.id.recycler);
        TextView row = rows.getChildAt(0).findViewById(R.id.status_text);
        // The restarted download got a 404, so its entry ends in ERROR, and the first row, which
        // holds that url, shows the ERROR description.
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(queued));
        assertEquals(CacheItem.CacheStatus.ERROR.getDescription(app), row.getText().toString());
    }

    /** The map keeps every entry field through a parcel (its file round trip is cacheSurvivesRestart's). */
    @Test
    public void cacheMapRoundTripsThroughParcel() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("http://a/1.mp3", 1200, CacheItem.CacheStatus.DOWNLOADED);
        map.setDownloaded("http://a/1.mp3", true);
        map.setFilePath("http://a/1.mp3", "/x/1.mp3");
        map.setStatus("http://a/2.mp3", CacheItem.CacheStatus.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.getItem("http://a/1.mp3").downloaded);
        assertEquals("/x/1.mp3", copy.getFilePath("http://a/1.mp3"));
        assertEquals(1200, copy.getProgress("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, copy.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, copy.getStatus("http://a/2.mp3"));
        // An entry set only by status keeps its downloaded mark false.
        assertFalse(copy.getItem("http://a/2.mp3").downloaded);
        // A url with no entry gives progress -1.
        assertEquals(-1, copy.getProgress("http://a/3.mp3"));
        parcel.recycle();
    }

    /** isCached needs both the downloaded mark and the file on disk. */
    @Test
    public void isCachedOnlyWithFilePresent() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The file is not created yet, so the downloaded mark alone must not make it cached.
        File file = new File(app.getFilesDir(), "ep.mp3");
        map.setFilePath("u", file.getPath());
        map.setDownloaded("u", true);
        assertFalse(map.isCached("u"));
        assertTrue(file.createNewFile());
        assertTrue(map.isCached("u"));
        // With the file present, clearing the mark is enough to make it not cached.
        map.setDownloaded("u", false);
        assertFalse(map.isCached("u"));
    }

    /** Cancel reaches the downloader only while DOWNLOADING; delete is refused unless it can work. */
    @Test
    public void cancelAndDeleteRefusals() throws Exception {
        startCache();
        String url = base + "ep6.mp3";
        // For each status other than DOWNLOADING, cancelDownload must start no service.
        for (CacheItem.CacheStatus status : new CacheItem.CacheStatus[]{CacheItem.CacheStatus.QUEUED,
                CacheItem.CacheStatus.DOWNLOADED, CacheItem.CacheStatus.ERROR}) {
            cache().setStatus(url, status);
            cache().cancelDownload(url);
            assertNull(shadowOf(app).peekNextStartedService());
        }
        cache().setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        cache().cancelDownload(url);
        // getNextStartedService removes the CANCEL intent, unlike the peek calls in the loop.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));

        File file = new File(app.getFilesDir(), "ep6.mp3");
        assertTrue(file.createNewFile());
        cache().setFilePath(url, file.getPath());
        // An empty url is refused.
        assertFalse(cache().deleteCachedFile(""));
        assertFalse(cache().deleteCachedFile(url)); // not downloaded
        cache().setDownloaded(url, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Even a downloaded entry with its file present cannot be deleted without an active
        // network, and the file is kept.
        assertFalse(cache().deleteCachedFile(url));
        assertTrue(file.exists());
    }

    /** Switching cache files saves the current one first and loads the next only after SAVED. */
    @Test
    public void selectFileSavesBeforeLoading() throws Exception {
        String url = base + "ep7.mp3";
        startCache();
        // The first selectFile starts AudioCacheLoader and no saver.
        cache().selectFile("a.dat");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        ServiceHost.run();
        cache().setStatus(url, CacheItem.CacheStatus.QUEUED);
        // Switching to b.dat first starts only AudioCacheSaver with a.dat. The loader for b.dat is
        // not started yet, as it has to wait for SAVED.
        cache().selectFile("b.dat");
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("a.dat", started.get(0).getStringExtra(P + "extra.FILENAME"));
        ServiceHost.run();
        // b.dat held nothing, so the entry added under a.dat is not in it.
        assertFalse(cache().contains(url));
        cache().selectFile("a.dat");
        ServiceHost.run();
        // The entry saved to a.dat during the switch comes back when a.dat is selected again.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getStatus(url));
    }
}

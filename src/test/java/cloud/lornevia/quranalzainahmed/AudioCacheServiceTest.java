package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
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
    private static final String P = "cloud.lornevia.quranalzainahmed.";
    private static final int SIZE = 64 * 1024;

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    /** Released by the test to let a held reply send its second half. */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                byte[] html = "<html>login</html>".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, html.length);
                exchange.getResponseBody().write(html);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SIZE);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.startsWith("/held")) {
                    halfSent.countDown();
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(new byte[SIZE / 2]);
            }
            exchange.close();
        });
        server.start();
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    //region Helpers

    private static AudioItem remote(String url) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.file = url;
        b.title = "Episode";
        b.type = AudioItem.Type.REMOTE_FILE;
        return b.build();
    }

    /** Opens the episode screen on a one-track playlist and lets it bind its services. */
    private Podcast23951_Episode openEpisode(String url) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Podcast23951/feed";
        builder.items = new ArrayList<>(Collections.singletonList(remote(url)));
        Podcast23951_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(app, Podcast23951_Episode.class).putExtra("TRACK_INDEX", 0);
        ActivityController<Podcast23951_Episode> controller =
                Robolectric.buildActivity(Podcast23951_Episode.class, intent).setup();
        ServiceHost.run();
        return controller.get();
    }

    private static AudioCacheService cache() {
        return ServiceHost.get(AudioCacheService.class);
    }

    private static String status(Podcast23951_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    /** Takes the FileDownloader request and runs it as Android does, on the service's worker thread. */
    private FileDownloader startDownloaderInBackground() {
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        return downloader;
    }

    /** Idles the main looper until the url's cache status is one of the given ones. */
    private static void awaitStatus(String url, CacheItem.CacheStatus... wanted) throws InterruptedException {
        List<CacheItem.CacheStatus> list = java.util.Arrays.asList(wanted);
        for (int i = 0; i < 2000 && !list.contains(cache().getStatus(url)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache().getStatus(url).toString(), list.contains(cache().getStatus(url)));
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    //endregion

    /** Job 1: Play in Download mode downloads the track with progress, then plays the cached file. */
    @Test
    public void playInDownloadModeDownloadsThenPlaysFromCache() throws Exception {
        String url = base + "held/ep1.mp3";
        Podcast23951_Episode screen = openEpisode(url);
        screen.findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getStatus(url));
        startDownloaderInBackground();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        ProgressBar bar = screen.findViewById(R.id.download_progress);
        for (int i = 0; i < 2000 && !status(screen).startsWith("Downloading 32"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("Downloading 32 kB of 64 kB", status(screen).replace("KB", "kB"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getStatus(url));
        release.countDown();
        awaitStatus(url, CacheItem.CacheStatus.PLAYING);
        String path = cache().getFilePath(url);
        assertTrue(path.startsWith(cache().getCachePath()));
        assertEquals(SIZE, new File(path).length());
        assertTrue(cache().isCached(url));
        assertEquals(View.GONE, bar.getVisibility());
        ServiceHost.run();
        assertTrue(ServiceHost.get(AudioService.class).isPlayingLocalFile());

        // a second request answers ALREADY_IN_CACHE and fetches nothing
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        ServiceHost.run();
        assertTrue(broadcastSent(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, requests.get());
    }
}

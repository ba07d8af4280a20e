package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The HTTP side of the downloader, against a local server: content types and a transfer cut short.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int SIZE = 200 * 1024;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getQuery();
            if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, SIZE);
            exchange.getResponseBody().write(new byte[SIZE]);
            exchange.close();
        });
        server.start();
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/ep.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Only the media type counts, whatever its case and parameters. */
    @Test
    public void hasContentTypeInComparesMediaType() throws Exception {
        List<String> refused = Arrays.asList("text/html");
        String[][] cases = {{"?Text/HTML;%20charset=utf-8", "true"}, {"?audio/mpeg", "false"}, {"", "false"}};
        for (String[] c : cases) {
            HttpURLConnection conn = HttpUtils.openConnection(base + c[0], "audio/*", null, 5000, 5000);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), HttpUtils.hasContentTypeIn(conn, refused));
            conn.disconnect();
        }
    }

    /** onProgress returning true stops the transfer and leaves no partial file. */
    @Test
    public void downloadCutShortLeavesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ep.mp3");
        long[] seen = new long[2];
        HttpUtils.downloadToFile(HttpUtils.openConnection(base, null, null, 5000, 5000), file,
                new HttpUtils.ProgressCallback() {
                    @Override
                    public void addBytes(long total) {
                        seen[0] += total;
                    }

                    @Override
                    public boolean onProgress(long soFar) {
                        seen[1] = soFar;
                        return soFar >= 16 * 1024;
                    }
                });
        assertEquals(SIZE, seen[0]);
        assertTrue(seen[1] >= 16 * 1024 && seen[1] < SIZE);
        assertFalse(file.exists());
    }
}

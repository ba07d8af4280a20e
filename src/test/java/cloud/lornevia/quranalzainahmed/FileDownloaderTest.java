/*
 * Starts a small HTTP server on the loopback address that sends each request's query string back
 * as its Content-Type. One URL per case can then drive HttpUtils.openConnection and
 * hasContentTypeIn against a chosen header. The server is created before each test and stopped
 * after it.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The HTTP side of the downloader, against a local server: the content types it refuses (a
 * transfer cut short is AudioCacheServiceTest.cancelStopsRunningDownload).
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // base URL is built.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getQuery();
            // With no query, no Content-Type header is sent at all. This is the third case below.
            if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
            // A length of -1 sends a response with no body, since only the headers matter here.
            exchange.sendResponseHeaders(200, -1);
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
        // Each pair is a query suffix and the expected result. The first decodes to a mixed-case
        // type with a charset parameter and must still match text/html. The empty suffix sends no
        // header, so nothing matches.
        String[][] cases = {{"?Text/HTML;%20charset=utf-8", "true"}, {"?audio/mpeg", "false"}, {"", "false"}};
        for (String[] c : cases) {
            HttpURLConnection conn = HttpUtils.openConnection(base + c[0], "audio/*", null, 5000, 5000);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), HttpUtils.hasContentTypeIn(conn, refused));
            conn.disconnect();
        }
    }
}

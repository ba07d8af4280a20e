package cloud.lornevia.quranalzainahmed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of the file downloader: open a request, look at the reply's content type, and copy
 * the body into a file while reporting progress.
 */
public final class HttpUtils {

    /** Hears a transfer: the total size once, then the bytes so far; true from onProgress stops it. */
    public interface ProgressCallback {
        void addBytes(long total);

        boolean onProgress(long soFar);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request and waits for the reply's status. Returns null for a URL that is not
     * HTTP(S); an HTTP error status is thrown as an IOException carrying the status line.
     *
     * @param accept    the Accept header, or null
     * @param userAgent the User-Agent header, or null for the default
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) return null;
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null) conn.setRequestProperty("Accept", accept);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
        }
        return conn;
    }

    /** True when the reply's media type (without parameters) is one of types. */
    public static boolean hasContentTypeIn(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) return false;
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        return types.contains(mediaType);
    }

    /**
     * Copies the reply's body into file. The total size (when the server gives it) goes to
     * addBytes first, then onProgress hears the bytes so far after each read. When onProgress
     * returns true, or the transfer fails, the partial file is deleted.
     */
    public static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback)
            throws IOException {
        boolean complete = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long total = conn.getContentLengthLong();
            if (total > 0) callback.addBytes(total);
            byte[] buffer = new byte[16384];
            long soFar = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                soFar += n;
                if (callback.onProgress(soFar)) return;
            }
            complete = true;
        } finally {
            conn.disconnect();
            if (!complete) file.delete();
        }
    }
}

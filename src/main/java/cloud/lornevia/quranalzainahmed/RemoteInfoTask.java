package cloud.lornevia.quranalzainahmed;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server a live stream comes from. The page holds
 * one comma-separated line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may itself hold commas). A page that cannot
 * be read or parsed gives TrackMetadata.empty().
 */
public class RemoteInfoTask extends TrackMetadataLoader<String> {

    public RemoteInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        try {
            // The page sits at the root of the stream's server, e.g. http://host:8000/;stream.mp3
            // has its status at http://host:8000/7.html.
            final HttpURLConnection conn = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // A Shoutcast server sends the page to browsers and the audio stream to anything else.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        } catch (final IOException ex) {
            return TrackMetadata.empty();
        }
    }

    /**
     * Parses the page's line, with its HTML tags and entities removed; fewer than seven fields or
     * a figure that is not a number give TrackMetadata.empty().
     */
    static TrackMetadata parse(final String page) {
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        final TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (final NumberFormatException ex) {
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}

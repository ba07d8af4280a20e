package cloud.lornevia.quranalzainahmed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file through MediaMetadataRetriever, given the file's
 * url; a file that cannot be read gives TrackMetadata.empty().
 */
public class HttpInfoTask extends TrackMetadataLoader<String> {

    public HttpInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (final RuntimeException ex) {
            // The retriever reports an unreachable or unreadable source this way.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}

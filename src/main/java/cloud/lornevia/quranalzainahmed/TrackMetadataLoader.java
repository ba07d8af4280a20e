package cloud.lornevia.quranalzainahmed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders (RemoteInfoTask, HttpInfoTask, AssetInfoTask): reads a track's
 * metadata off the main thread and hands it to the Listener on the main thread. A loader that was
 * cancelled reports nothing.
 */
public abstract class TrackMetadataLoader<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Told the result once the loader has finished.
     */
    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackMetadataLoader(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        this.listener.onMetadataLoaded(metadata);
    }

    /**
     * Reads the title tag of the retriever's data source.
     */
    static TrackMetadata readTags(final MediaMetadataRetriever retriever) {
        final TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return metadata;
    }

    /**
     * Frees the retriever; from Android 10 release() may throw IOException.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
}

package cloud.lornevia.quranalzainahmed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a bundled audio file through MediaMetadataRetriever, given the asset's
 * open file descriptor, which it closes afterwards; a file that cannot be read gives
 * TrackMetadata.empty().
 */
public class AssetInfoTask extends TrackMetadataLoader<AssetFileDescriptor> {

    public AssetInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (final RuntimeException ex) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}

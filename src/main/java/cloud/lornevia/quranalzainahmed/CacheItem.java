package cloud.lornevia.quranalzainahmed;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a remote file, where its local copy lives, whether
 * that copy is complete, and the saved play position (ms) of the track.
 */
public class CacheItem {

    /**
     * What is happening to a file; the episode screen shows getDescription as its status line.
     */
    public enum CacheStatus {
        NONE(0),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int descriptionId;

        CacheStatus(int descriptionId) {
            this.descriptionId = descriptionId;
        }

        /** The status in words; NONE has none. */
        public String getDescription(Context context) {
            return this.descriptionId != 0 ? context.getString(this.descriptionId) : "";
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /** An item for a file the cache knows nothing about. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

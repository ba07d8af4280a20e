package cloud.lornevia.quranalzainahmed;

/**
 * The audio cache as its users see it: one entry per remote file (keyed by its URL) holding the
 * cache status, whether the file is downloaded, its local path and the saved play position.
 * AudioCacheMap holds the entries; AudioCacheService forwards to its current map.
 */
public interface CacheStore {

    /** Returns the entry for the URL, or an empty item when there is none. */
    CacheItem getItem(String fileName);

    /** The folder downloaded files are written to. */
    String getCachePath();

    /** Sets the listener told of every status change. */
    void setListener(CacheListener listener);

    /** Stores the saved play position (ms) of the URL's entry. */
    void setProgress(String fileName, int progress);

    void setStatus(String fileName, int progress, CacheItem.CacheStatus status);

    void setStatus(String fileName, CacheItem.CacheStatus status);

    void setFilePath(String fileName, String filePath);

    void setDownloaded(String fileName, boolean downloaded);

    /** True when the URL has an entry. */
    boolean contains(String fileName);

    /** True when the URL's file is downloaded completely and still present. */
    boolean isCached(String fileName);

    /** The saved play position (ms), or -1 when the URL has no entry. */
    int getProgress(String fileName);

    CacheItem.CacheStatus getStatus(String fileName);

    String getFilePath(String fileName);

    /** The name (last part) of the URL's local file. */
    String getFileName(String fileName);

    /** Makes a new local path in the cache folder for the URL. */
    String createFilePath(String fileName);
}

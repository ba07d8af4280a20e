package cloud.lornevia.quranalzainahmed;

/**
 * Told by a CacheStore whenever the status of one of its entries is set.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}

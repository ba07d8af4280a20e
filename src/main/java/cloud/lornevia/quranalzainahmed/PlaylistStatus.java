package cloud.lornevia.quranalzainahmed;

/**
 * What Podcast23951_PlaylistManager is doing or last did with the playlist; kept in its
 * preferences and sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The stored playlist was loaded and is no older than the max age. */
    FRESH,
    /** The stored playlist is older than the max age, so it was not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

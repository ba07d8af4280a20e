package cloud.lornevia.quranalzainahmed;

/**
 * How the episode screen's Play treats a remote track that is not in the audio cache: STREAM plays
 * it from its url, DOWNLOAD fetches it into the cache first and plays it from there. The choice is
 * the DEFAULT_PLAY_MODE preference, stored under these names.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

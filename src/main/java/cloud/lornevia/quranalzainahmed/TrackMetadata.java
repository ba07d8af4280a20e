package cloud.lornevia.quranalzainahmed;

/**
 * What a metadata loader found out about a track: the title tag of a file or the figures of a
 * Shoutcast stream's status page (listeners, stream status, bitrate and the song now playing).
 * A read that failed gives the shared empty() instance, which showTrackInfo tells apart by
 * identity.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * Shoutcast figures; a stream status other than 0 means the source is online.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * The song playing on a stream, or the title tag of a file; null when there is none.
     */
    String songTitle;

    /**
     * The song title, or "" when there is none.
     */
    public String getSongTitle() {
        return this.songTitle != null ? this.songTitle : "";
    }

    /**
     * The one instance that stands for "no metadata".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}

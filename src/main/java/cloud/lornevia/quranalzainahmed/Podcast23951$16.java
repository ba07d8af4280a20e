package cloud.lornevia.quranalzainahmed;

final class Podcast23951$16 implements TrackMetadataListener {
    final Podcast23951 this$0;
    final AudioItem val$track;

    Podcast23951$16(Podcast23951 podcast, AudioItem track) {
        this.this$0 = podcast;
        this.val$track = track;
    }

    /**
     * Dialog 3 is dismissed before the track-info fields are filled; dialog 2 is shown only after
     * they are set and showingTrackInfo is true.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Podcast23951.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // With no metadata, artist, album and year are cleared to empty strings so values from an
        // earlier track are not shown.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Podcast23951.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast23951.access$4700(this.this$0);
        this.this$0.showDialog(2);
        AnalyticsTracker.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

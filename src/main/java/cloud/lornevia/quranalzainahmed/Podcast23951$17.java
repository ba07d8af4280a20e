package cloud.lornevia.quranalzainahmed;

final class Podcast23951$17 implements Runnable {
    final Podcast23951 this$0;
    final AudioItem val$track;

    Podcast23951$17(Podcast23951 podcast, AudioItem track) {
        this.this$0 = podcast;
        this.val$track = track;
    }

    /**
     * Fallback used when metadata can't be read: it shows the track info with only title and
     * description, and logs the AssetFileDescriptor error case.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast23951.access$4500(this.this$0);
        Podcast23951.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Podcast23951.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        AnalyticsTracker.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

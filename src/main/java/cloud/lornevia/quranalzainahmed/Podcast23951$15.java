package cloud.lornevia.quranalzainahmed;

final class Podcast23951$15 implements PageLoader.Listener {
    final Podcast23951 this$0;
    final AudioItem val$track;

    Podcast23951$15(Podcast23951 podcast, AudioItem track) {
        this.this$0 = podcast;
        this.val$track = track;
    }

    @Override
    public final void onLoaded(PageResult result) {
        Podcast23951.access$2500(this.this$0, this.val$track, result);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML on the activity; all other codes are ignored.
     */
    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadPageHtml = html;
                break;
            default:
                break;
        }
    }
}

package cloud.lornevia.quranalzainahmed;

import android.widget.Toast;

final class Podcast23951$18 implements Runnable {
    final Podcast23951 this$0;

    Podcast23951$18(Podcast23951 podcast23951) {
        this.this$0 = podcast23951;
    }

    /**
     * Dismisses dialog 3 and tells the user that the track info could not be loaded.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

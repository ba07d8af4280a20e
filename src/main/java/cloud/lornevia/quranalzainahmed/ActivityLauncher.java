package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from another one when run; handed to AdLoader.showInterstitial, which runs
 * it around the interstitial ad.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}

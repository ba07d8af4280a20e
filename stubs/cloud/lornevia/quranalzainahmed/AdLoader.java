package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad is ever shown: ad containers stay empty, and an
 * interstitial's action runs at once, because the helper that would show the ad cannot.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Would load an ad of the given type into layout; the layout stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdType type) {
    }

    /**
     * Would show an interstitial before action; the action runs at once through show.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        new NoInterstitial().show(activity, action);
    }

    /**
     * Told each time an interstitial ran its action, closed or failed.
     */
    public static void onInterstitialEvent() {
    }

    /**
     * Told when a screen with ads comes back to the front.
     */
    public static void onRestart() {
    }

    /**
     * Would free the ads held for context.
     */
    public static void release(Context context) {
    }

    /**
     * An interstitial that never has an ad to show.
     */
    private static final class NoInterstitial extends InterstitialHelperBase {
        @Override
        protected boolean canShow(Activity activity) {
            return false;
        }

        @Override
        protected int getAdState() {
            return ActionTiming.ON_CLOSE_OR_FAILURE;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return false;
        }
    }
}

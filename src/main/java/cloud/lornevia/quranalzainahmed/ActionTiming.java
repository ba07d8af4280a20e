package cloud.lornevia.quranalzainahmed;

/**
 * When an interstitial helper runs the caller's action relative to its ad (see
 * InterstitialHelperBase.getAdState).
 */
public final class ActionTiming {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    public static final int ON_CLOSE = 2;
    /** When the ad is closed or fails to show. */
    public static final int ON_CLOSE_OR_FAILURE = 3;

    private ActionTiming() {
    }
}

package cloud.lornevia.quranalzainahmed;

/**
 * Stand-in for the ad service's configuration: the kinds of ad a screen asks AdLoader for.
 */
public final class AdConfig {
    public enum AdType {
        /** A banner at the foot of a list or player screen. */
        BANNER,
        /** An ad beside a page's content. */
        CONTENT
    }

    private AdConfig() {
    }
}

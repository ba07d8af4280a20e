/*
 * Opens this app's store listing in the marketplace that suits the device: the Amazon store,
 * Samsung Apps, or Google Play otherwise. The listing path comes from a string resource and is
 * turned into a native store link plus, for Amazon and Google Play, a separate web link, both
 * passed to LinkHelper.openUrl. Each opened branch records a link and an event. The screen view is
 * recorded and dispatched on every path, even when no link was opened.
 */
package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.widget.Toast;

public class Market118204 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market118204_sublink);

        if (LinkHelper.isAmazonDevice()) {
            String marketLink = LinkHelper.toAmazonAppId(sublink);

            // An empty id gives no usable link, so the user sees a toast instead of a broken store
            // request.
            if (marketLink.length() > 0) {
                String amazonLink = "amzn://apps/" + marketLink;
                String fallbackLink = "http://www.amazon.com/gp/mas/dl/" + marketLink;

                LinkHelper.openUrl(context, amazonLink, fallbackLink);

                AnalyticsTracker.trackLink("Market", amazonLink, null);
                AnalyticsTracker.trackEvent("Market", "Amazon", null);
                AnalyticsTracker.sendEvents();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (LinkHelper.isSamsungDevice()) {
            String marketLink = LinkHelper.toSamsungAppsUrl(context, sublink);

            // For Samsung the same URL is passed as both links, and a null or empty result
            // silently opens nothing.
            if (marketLink != null && !marketLink.equals("")) {
                LinkHelper.openUrl(context, marketLink, marketLink);

                AnalyticsTracker.trackLink("Market", marketLink, null);
                AnalyticsTracker.trackEvent("Market", "Samsung Apps", null);
                AnalyticsTracker.sendEvents();
            }
        } else {
            String market_url = "market://" + sublink;
            String webmarket_url =
                    (sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
                            "http://play.google.com/store/apps/" + sublink :
                            "http://play.google.com/store/" + sublink;

            LinkHelper.openUrl(context, market_url, webmarket_url);

            AnalyticsTracker.trackLink("Market", market_url, null);
            AnalyticsTracker.trackEvent("Market", "Google Play", null);
            AnalyticsTracker.sendEvents();
        }

        AnalyticsTracker.trackScreen("Market");
        AnalyticsTracker.dispatch();
    }
}

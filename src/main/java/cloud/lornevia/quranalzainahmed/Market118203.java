/*
 * Opens the app's store link on the store that fits the device (Amazon, Samsung or Google Play),
 * built from the sublink string resource, and logs analytics for it.
 */
package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.widget.Toast;

public class Market118203 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String appId = appContext.getResources().getString(R.string.Market118203_sublink);
        String marketUrl;
        String webUrl;

        if (LinkHelper.isAmazonDevice()) {
            appId = LinkHelper.toAmazonAppId(appId);
            // An empty converted Amazon id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                marketUrl = "amzn://apps/" + appId;
                webUrl = "http://www.amazon.com/gp/mas/dl/" + appId;

                LinkHelper.openUrl(context, marketUrl, webUrl);
                AnalyticsTracker.trackLink("Market", marketUrl, null);
                AnalyticsTracker.trackEvent("Market", "Amazon", null);
                AnalyticsTracker.sendEvents();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            }
        else if (LinkHelper.isSamsungDevice()) {
            webUrl = LinkHelper.toSamsungAppsUrl(context, appId);
            // A null or empty Samsung URL opens nothing and shows no message. A valid URL serves
            // as both the market link and the web link.
            if (webUrl != null && !webUrl.equals("")) {
                marketUrl = webUrl;
                LinkHelper.openUrl(context, marketUrl, webUrl);
                AnalyticsTracker.trackLink("Market", marketUrl, null);
                AnalyticsTracker.trackEvent("Market", "Samsung Apps", null);
                AnalyticsTracker.sendEvents();
            }
        } else {
            marketUrl = "market://" + appId;
            // An id starting with details? or developer? goes under the store's apps path, and any
            // other id goes straight under the store root. So details?id=x gets apps/ placed in
            // front of it.
            webUrl = appId.startsWith("details?") || appId.startsWith("developer?") ? "http://play.google.com/store/apps/" + appId : "http://play.google.com/store/" + appId;
            LinkHelper.openUrl(context, marketUrl, webUrl);
            AnalyticsTracker.trackLink("Market", marketUrl, null);
            AnalyticsTracker.trackEvent("Market", "Google Play", null);
            AnalyticsTracker.sendEvents();
        }

        // Runs after every branch, including those that opened nothing.
        AnalyticsTracker.trackScreen("Market");
        AnalyticsTracker.dispatch();
    }
}

package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links in other apps and sends store links to the store that fits the device: Amazon's
 * Appstore on Amazon devices, Samsung's store on Samsung devices, Google Play elsewhere. A store
 * sublink is Google Play's form, such as "details?id=com.example.app".
 */
public final class LinkHelper {
    private LinkHelper() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Amazon's form of a Google Play sublink: "details?id=X" becomes "android?p=X". Other sublinks
     * (a developer page, a search) have no Amazon form and give "".
     */
    public static String toAmazonAppId(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    /**
     * Samsung's web page for the app of a "details?id=X" sublink, which Samsung's store opens
     * when it is installed; null for other sublinks.
     */
    public static String toSamsungAppsUrl(Context context, String sublink) {
        return sublink.startsWith("details?id=") ? "http://apps.samsung.com/appquery/appDetail.as?appId=" + sublink.substring(11) : null;
    }

    /**
     * Shows url in the app that views it; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows url, or fallback when no app views url (e.g. a market:// link with no store app).
     */
    public static void openUrl(Context context, String url, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            openUrl(context, fallback);
        }
    }

    /**
     * A web link to a Google Play page is special: the device's store shows it better than a page.
     */
    public static boolean isSpecialUrl(String url) {
        return storeSublink(url) != null;
    }

    /**
     * Sends a special link to the device's store, with the web page as the fallback; false when
     * the device's store has no form of the link, so the page handles it as usual.
     */
    public static boolean handleSpecialUrl(Activity activity, String url) {
        String sublink = storeSublink(url);
        if (sublink == null) {
            return false;
        }
        if (isAmazonDevice()) {
            String appId = toAmazonAppId(sublink);
            if (appId.length() == 0) {
                return false;
            }
            openUrl(activity, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
        } else if (isSamsungDevice()) {
            String link = toSamsungAppsUrl(activity, sublink);
            if (link == null) {
                return false;
            }
            openUrl(activity, link, link);
        } else {
            openUrl(activity, "market://" + sublink, url);
        }
        return true;
    }

    /**
     * The Google Play sublink of a web store link: "https://play.google.com/store/apps/details?id=X"
     * gives "details?id=X" (the inverse of the store pages' web form); null for other links.
     */
    private static String storeSublink(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"play.google.com".equals(uri.getHost()) || path == null || !path.startsWith("/store/")) {
            return null;
        }
        String sublink = path.substring(path.startsWith("/store/apps/") ? 12 : 7);
        return uri.getEncodedQuery() == null ? sublink : sublink + "?" + uri.getEncodedQuery();
    }
}

/*
 * Each static method writes one info-level log line built from its arguments, and no state is
 * kept, so the calls can come in any order.
 */
package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: each call is written to logcat under the tag "Analytics"
 * and nothing is sent anywhere.
 */
public final class AnalyticsTracker {
    private static final String TAG = "Analytics";

    private AnalyticsTracker() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getClass().getSimpleName());
    }

    public static void activityStart(Context context, String activityType) {
        Log.i(TAG, "activityStart " + activityType);
    }

    public static void activityStop(Context context) {
        Log.i(TAG, "activityStop " + context.getClass().getSimpleName());
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "trackEvent " + category + " / " + action + " / " + label);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "logEvent " + category + " / " + action + " / " + label);
    }

    public static void trackLink(String category, String link, String label) {
        Log.i(TAG, "trackLink " + category + " / " + link + " / " + label);
    }

    public static void trackScreen(String screen) {
        Log.i(TAG, "trackScreen " + screen);
    }

    public static void sendEvents() {
        Log.i(TAG, "sendEvents");
    }

    public static void dispatch() {
        Log.i(TAG, "dispatch");
    }
}

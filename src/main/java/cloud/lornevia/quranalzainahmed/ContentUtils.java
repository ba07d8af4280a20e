package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

/**
 * Reads the app's navigation and identity: a screen's navigation index and title, the app's name
 * and its primary colour.
 */
public final class ContentUtils {
    private ContentUtils() {
    }

    /**
     * Position in activity_000_classes the screen was started with, or -1 when it was not started
     * from the navigation.
     */
    public static int resolveNavigationIndex(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null ? intent.getIntExtra(AndromoActivity.EXTRA_NAVIGATION_INDEX, -1) : -1;
    }

    /**
     * The theme's primary colour (colorPrimary), or -1 when the theme has none.
     */
    public static int getAppColor(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
    }

    /**
     * The app's name as the launcher shows it; the colour read by getAppColor does not change it.
     */
    public static String getAppName(Context context, int appColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Title of entry index of activity_000_classes (from activity_000_titles), or "" for an index
     * outside the list, such as -1.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}

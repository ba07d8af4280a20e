package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The two store links of the navigation: each opens its store page through the device's store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /** Opens navigation entry index from the custom page and returns the link it started. */
    private static String open(Activity page, int index) {
        NavigationTest.openEntry(page, ContentUtils.getActivityTitle(page, index));
        // getNextStartedActivity removes the intent it returns, so each call to open() sees only
        // the link it started.
        Intent started = shadowOf(page).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    /** Registers an app that views the given scheme, such as Google Play for market://. */
    static void installViewer(Activity activity, String scheme) throws Exception {
        // The package name is built from the scheme, for example org.example.market, so each
        // scheme gets its own viewer component.
        ComponentName store = new ComponentName("org.example." + scheme, "Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        // A view intent resolves only to an activity whose filter has ACTION_VIEW, the default
        // category and the intent's data scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void storeLinkOpensGooglePlayOrItsWebPage() throws Exception {
        Activity page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        String sublink = page.getString(R.string.Market118203_sublink);
        assertEquals("http://play.google.com/store/apps/" + sublink, open(page, 2));
        installViewer(page, "market");
        assertEquals("market://" + sublink, open(page, 2));
        assertEquals("market://" + page.getString(R.string.Market118204_sublink), open(page, 3));
    }

    @Test
    public void amazonAndSamsungDevicesGetTheirStores() {
        Activity page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        // The sublink has the form details?id=<package>; cutting off the prefix leaves the bare id
        // that the manufacturers' store urls use.
        String id = page.getString(R.string.Market118203_sublink).substring("details?id=".length());
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + id, open(page, 2));
        // With this manufacturer, entry 3 starts nothing and shows the toast checked on the next
        // line.
        assertNull(open(page, 3));
        assertEquals(page.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        ShadowBuild.setManufacturer("samsung");
        assertEquals("http://apps.samsung.com/appquery/appDetail.as?appId=" + id, open(page, 2));
        assertNull("a developer id has no Samsung form: nothing opens", open(page, 3));
    }
}

/*
 * Checks the custom page activity through Robolectric's shadows: its web view loads a page under
 * the app's asset folder, the toolbar's refresh reloads it, and the back key goes back in web
 * history. A drag test moves the web view into a nested scrolling parent and sums the vertical
 * distance it reports as consumed. The link test calls the web view's own WebViewClient and
 * DownloadListener directly and reads the activities started on the application to see where each
 * URL went.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The custom page: its asset page in the web view, refresh, back, and where its links go.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    /**
     * Base URL of the page's asset folder; the start page resource and NAVIGATION_PAGE paths are
     * expected to sit under it.
     */
    private static final String ASSETS = "file:///android_asset/Custompage438608";

    @Test
    public void showsItsPageReloadsAndGoesBack() {
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        assertTrue(web instanceof NestedScrollWebView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page.getString(R.string.Custompage438608_webview_content), shadow.getLastLoadedUrl());
        assertTrue(page.getString(R.string.Custompage438608_webview_content).startsWith(ASSETS + "/"));

        // Lets posted main-thread work run so the toolbar's menu can be used below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadow.getReloadInvocations());
        // The shadow now reports history to go back into, so the back key is expected to call
        // goBack once.
        shadow.setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());

        // The NAVIGATION_PAGE extra is appended to ASSETS, so "/page2.html" opens ASSETS +
        // "/page2.html".
        Intent intent = new Intent(page, Custompage438608.class)
                .putExtra("cloud.lornevia.quranalzainahmed.NAVIGATION_PAGE", "/page2.html");
        page = Robolectric.buildActivity(Custompage438608.class, intent).setup().get();
        assertEquals(ASSETS + "/page2.html", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    /** In a nested scrolling parent, a drag tells the parent how far the page itself scrolled. */
    @Test
    public void aDragReportsTheDistanceThePageScrolled() {
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        int[] consumed = new int[1];
        // The parent accepts every nested scroll and adds up the vertical amount the child says it
        // consumed.
        FrameLayout parent = new FrameLayout(page) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                consumed[0] += dyConsumed;
            }
        };
        ((ViewGroup) web.getParent()).removeView(web);
        parent.addView(web);
        // The page starts 100 px down so it has room to scroll; the finger then moves from y 200
        // to 170, an upward drag of 30 px, which the page scrolls and reports as 30 consumed.
        web.scrollTo(0, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 200, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 170, 0));
        assertEquals(30, consumed[0]);
    }

    @Test
    public void linksAndDownloadsGoWhereTheirSchemeSays() throws Exception {
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        Application app = RuntimeEnvironment.getApplication();

        // tel: opens the dialer with ACTION_DIAL, while the other schemes, plain http included,
        // open outside the app with ACTION_VIEW on the same URL; every call returns true.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        for (String url : new String[]{"mailto:a@b.org", "geo:1,2", "market://details?id=x", "vnd.youtube:abc",
                "http://example.org/a"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // A URL inside the asset folder stays in the web view and is loaded there.
        assertTrue(client.shouldOverrideUrlLoading(web, ASSETS + "/page2.html"));
        assertEquals(ASSETS + "/page2.html", shadowOf(web).getLastLoadedUrl());

        // A download goes to a viewer of its type.
        shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/a.mp3", "", "", "audio/mpeg", 1);
        assertEquals("audio/mpeg", shadowOf(app).getNextStartedActivity().getType());

        // With no dialer a toast says so; with no viewer of the type the download opens as a link.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, a start that no activity matches fails; the only activity
        // registered handles http VIEW, so the tel: start fails and shows a toast, and the
        // audio/mpeg download is reopened as a link with no type.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/a.mp3", "", "", "audio/mpeg", 1);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://example.org/a.mp3"), link.getData());
        assertEquals(null, link.getType());
    }
}

/*
 * Checks how the custom page handles Google Play web links. The page's WebViewClient takes over
 * such a link and starts a view intent. For an app's details page the link becomes a market link;
 * on an Amazon device a developer page is opened as given. LinkHelper.isSpecialUrl decides which
 * links count, by host and path.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Special links: web links to a store page, which the device's store opens instead of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkHelperTest {
    @Test
    public void storeWebLinkFromThePageGoesToTheStore() throws Exception {
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        // The client comes from the WebView's shadow, so it is the one the activity installed. The
        // test calls it as the WebView would when following a link.
        WebViewClient client = shadowOf(web).getWebViewClient();
        StoreLinkTest.installViewer(page, "market");
        // True means the WebView does not load the page itself. The started intent carries the
        // same id query under the market scheme.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.x"));
        assertEquals("market://details?id=com.x", shadowOf(page).getNextStartedActivity().getDataString());

        // Amazon has no form of a developer page, so the page opens it as any outside link.
        ShadowBuild.setManufacturer("Amazon");
        String developer = "https://play.google.com/store/apps/developer?id=Someone";
        assertTrue(client.shouldOverrideUrlLoading(web, developer));
        assertEquals(developer, shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyGooglePlayWebLinksAreSpecial() {
        assertTrue(LinkHelper.isSpecialUrl("https://play.google.com/store/apps/details?id=com.x"));
        assertTrue(LinkHelper.isSpecialUrl("http://play.google.com/store/search?q=quran"));
        assertFalse(LinkHelper.isSpecialUrl("https://example.org/store/apps/details?id=com.x"));
        // The right host with a path outside /store is not special, so the host alone is not
        // enough.
        assertFalse(LinkHelper.isSpecialUrl("https://play.google.com/about/"));
        // A link already in the market scheme is not a web link, so it is not special either.
        assertFalse(LinkHelper.isSpecialUrl("market://details?id=com.x"));
        // Local asset pages, such as the page's own content, stay ordinary links.
        assertFalse(LinkHelper.isSpecialUrl("file:///android_asset/Custompage438608/index.html"));
    }
}

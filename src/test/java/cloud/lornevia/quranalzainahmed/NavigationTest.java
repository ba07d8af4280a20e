/*
 * Checks the toolbar menus of the two top-level screens, the episode list and the custom page, by
 * the intent each entry starts. It also checks the navigation index a started custom page reads
 * back, and the episode list's first draw on a hardware canvas. openEntry is the shared step that
 * picks a menu entry. The episode list is created and started, then ServiceHost.run is called
 * before it is resumed.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Navigation between the app's screens through the toolbar menu of each top-level screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** Picks the toolbar menu item with the given title, as a user does; fails when it is missing. */
    static void openEntry(Activity activity, String title) {
        // Runs tasks already posted to the main looper, so the toolbar menu is read after them.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared as strings because getTitle returns a CharSequence.
            if (title.equals(String.valueOf(item.getTitle()))) {
                // performIdentifierAction returns false when nothing handles the item, so an entry
                // that exists but does nothing also fails.
                assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void everyEntryIsReachedFromEachTopLevelScreen() {
        ActivityController<Podcast23951> list = Robolectric.buildActivity(Podcast23951.class).create().start();
        ServiceHost.run();
        list.resume().visible();
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        // The class array gives the target activity name for each index.
        // ContentUtils.getActivityTitle gives the menu title for the same index, so entry i is
        // found by title and checked against classes[i].
        String[] classes = page.getResources().getStringArray(R.array.activity_000_classes);
        for (Activity screen : new Activity[]{list.get(), page}) {
            for (int i = 0; i < classes.length; i++) {
                openEntry(screen, ContentUtils.getActivityTitle(screen, i));
                Intent started = shadowOf(screen).getNextStartedActivity();
                // Entries whose class name starts with Market are store links. They start a view
                // intent, not an activity of this package.
                if (classes[i].startsWith("Market")) {
                    // A store link runs its runIntent, which opens a store page.
                    assertEquals(Intent.ACTION_VIEW, started.getAction());
                } else {
                    // Any other entry starts the app's package name plus a dot plus its class
                    // name. It also carries its own index as EXTRA_NAVIGATION_INDEX, so entry 2
                    // sends 2.
                    assertEquals(screen.getPackageName() + "." + classes[i], started.getComponent().getClassName());
                    assertEquals(i, started.getIntExtra(AndromoActivity.EXTRA_NAVIGATION_INDEX, -1));
                }
            }
        }
    }

    /** The navigation index the custom page reads back: the started index, or -1 without one. */
    @Test
    public void navigationIndexIsReadBack() {
        Custompage438608 page = Robolectric.buildActivity(Custompage438608.class).setup().get();
        // A page launched without the extra reads -1.
        assertEquals(-1, page.navigationIndex);
        openEntry(page, ContentUtils.getActivityTitle(page, 1));
        Intent started = shadowOf(page).getNextStartedActivity();
        // A second page built from the started intent reads back the 1 that entry 1 put into it.
        assertEquals(1, Robolectric.buildActivity(Custompage438608.class, started).setup().get().navigationIndex);
    }

    /** The first draw of the episode list on a hardware canvas records its limits in TextureLimits. */
    @Test
    public void firstDrawRecordsTextureLimits() {
        ActivityController<Podcast23951> list = Robolectric.buildActivity(Podcast23951.class).create().start();
        ServiceHost.run();
        // Both fields are reset to -1 so the checks below can pass only if the draw writes them.
        TextureLimits.maxWidth = -1;
        TextureLimits.maxHeight = -1;
        // A RenderNode's recording canvas is hardware accelerated, so it reports the maximum
        // bitmap size a GPU canvas would.
        RecordingCanvas gpu = new RenderNode("screen").beginRecording(1080, 1920);
        View root = ((ViewGroup) list.resume().visible().get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        // The root draws before the first pass and has drawing turned off after it, so later draws
        // skip its onDraw.
        assertFalse(root.willNotDraw());
        list.get().getWindow().getDecorView().draw(gpu);
        assertEquals(gpu.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(gpu.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        assertTrue(root.willNotDraw());
    }
}

/*
 * Takes the app from a cold start to its first screen and prints what a user would see there. The
 * launcher class comes from the package manager's launch intent, not from a fixed name, and
 * ServiceHost.run is called after start and again after visible so that services started in
 * between get their turn. The list is then measured and laid out by hand so that it has rows to
 * read. Finally the toolbar title and each row's visible, non-empty texts are printed in
 * depth-first order.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the manifest's launcher activity, drives it through
 * create, start and resume with the ServiceHost, and prints the toolbar title and each list row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void showsTheLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity, so a
        // misdeclared launcher fails here rather than later.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        // The steps are split because ServiceHost.run has to fall between start and postCreate,
        // which setup() would run in one go.
        controller.create().start();
        ServiceHost.run();
        controller.postCreate(null).resume().visible();
        ServiceHost.run();
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView adds its row views only during layout, so without this measure and layout
        // pass getChildCount would be 0. The 1080 by 5000 box sets how many rows fit and so how
        // many are printed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are numbered from 1, and each row's texts are joined with " | ".
            System.out.println((i + 1) + ". " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        assertTrue(list.getChildCount() > 0);
    }

    /**
     * Walks the view tree depth first and appends each visible TextView that has non-empty text,
     * including subclasses such as Button. Visibility is checked on the TextView itself only, so
     * text inside a hidden parent still counts.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}

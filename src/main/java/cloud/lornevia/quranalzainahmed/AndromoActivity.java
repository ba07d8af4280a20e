package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, reports the screen to analytics and
 * adds the navigation entries (activity_000_classes with their titles) to the options menu, so
 * every screen of the app is reached from every top-level screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Intent extra holding the position of the started screen in activity_000_classes.
     */
    public static final String EXTRA_NAVIGATION_INDEX = "cloud.lornevia.quranalzainahmed.NAVIGATION_INDEX";
    /**
     * Menu group of the navigation entries; an item's id is Menu.FIRST plus its position in the
     * class list, apart from the id 0 of menu items that have none.
     */
    static final int NAVIGATION_GROUP = 1000;

    /**
     * Sets the screen's layout through setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens the navigation offers.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen's home arrow finishes it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * A top-level screen whose navigation is reachable gets a home arrow that opens it.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.initialize(this);
        this.setContentView();
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.isToolbarEnabled() && toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
            // The toolbar's own background colour is the swatch; -1 tells the screen to take its
            // text colour from the theme.
            Drawable background = toolbar.getBackground();
            this.onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int background, int titles) {
    }

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.activityStart(this, this.getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
    }

    /**
     * Screens that build no menu of their own still get the navigation entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return this.onCreateOptionsMenu(this.getMenuInflater(), menu, true);
    }

    /**
     * Adds one item per navigation entry, titled by ContentUtils.getActivityTitle, after the
     * screen's own items; the result tells whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        String[] classNames = this.getParentClassNamesArray();
        for (int i = 0; i < classNames.length; i++) {
            menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY, ContentUtils.getActivityTitle(this, i));
        }
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (this.isDetailActivity()) {
                this.finish();
            } else {
                this.openOptionsMenu();
            }
            return true;
        }
        if (item.getGroupId() == NAVIGATION_GROUP) {
            this.navigateTo(item.getItemId() - Menu.FIRST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens entry index of the navigation: an activity is started with its index, any other class
     * (such as a store link) is created and run through its runIntent(Context).
     */
    void navigateTo(int index) {
        String className = this.getPackageName() + "." + this.getParentClassNamesArray()[index];
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                Intent intent = new Intent(this, target);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_NAVIGATION_INDEX, index);
                this.startActivity(intent);
            } else {
                target.getMethod("runIntent", Context.class).invoke(target.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }

    /**
     * Answers whether the app was built with a given template, such as "material", whose
     * navigation the home arrow of a top-level screen opens.
     */
    public static class TemplateHelper {
        public boolean matchesTemplate(Context context, String template) {
            return template.equals(context.getString(R.string.app_template));
        }
    }
}

/*
 * Hosts the podcast preferences screen: onCreate puts PodcastPreferencesFragment into the layout's
 * content container, makes the toolbar the support action bar and shows a titled bar with an up
 * arrow that closes the activity. Analytics are started and stopped with the activity, and
 * AdLoader.release runs on every stop. The static getDefaultPlayMode reads the saved default play
 * mode from the default shared preferences and falls back to STREAM.
 */
package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.initialize(this);

        this.setContentView(R.layout.podcast_preferences_layout);

        // replace swaps in a new fragment on every onCreate, including when the activity is
        // recreated, so the container never holds more than one.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // configure the support ActionBar
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Shows the bar with the Preferences title and a home arrow that onOptionsItemSelected
            // handles.
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so control leaves the switch and super still runs after
                // finish for the home item as well.
                this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        super.onStart();

        AnalyticsTracker.activityStart(this, "Podcast Prefs");
    }

    protected void onStop() {
        super.onStop();

        AdLoader.release(this);
        AnalyticsTracker.activityStop(this);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode retVal = PlayMode.STREAM;
        SharedPreferences pref;
        PlayMode playMode;

        // The stored name must match a PlayMode constant, or valueOf throws
        // IllegalArgumentException. Since valueOf never returns null, the null test always passes
        // and a missing key yields STREAM.
        if ((pref = PreferenceManager.getDefaultSharedPreferences(context)) != null &&
                ((playMode = PlayMode.valueOf(pref.getString("DEFAULT_PLAY_MODE",
                        PlayMode.STREAM.name()))) != null)) {
            retVal = playMode;
        }

        return retVal;
    }
}

package cloud.lornevia.quranalzainahmed;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The podcast settings shown by PodcastPreferences: res/xml/podcast_preferences.xml, whose
 * DEFAULT_PLAY_MODE list is read back by PodcastPreferences.getDefaultPlayMode.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}

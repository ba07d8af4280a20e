/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and ringtone
 * setting for them through bound and started services. The Playlist is either built on the spot
 * from four parallel string-array resources or requested from Podcast23951_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand it back through the manager's static
 * current-playlist slot; the activity then passes it to the bound AudioService so both can work on
 * one object. onStart binds AudioService and AudioCacheService and registers four receivers, and
 * onStop undoes all of it, so service references and receivers are only live between those two
 * callbacks. User actions become intents aimed at the services, and service broadcasts come back
 * to redraw the list, move the seek bar or change the status text. Track info is fetched in two
 * dialog steps: a progress dialog starts a metadata loader, and its result fills fields that the
 * info dialog then reads.
 */
package cloud.lornevia.quranalzainahmed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click handler for the transport buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshAdapter passes `this` to EpisodeListAdapter three
 * times.
 */
public class Podcast23951 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener {

    /**
     * Sent as the FILENAME extra with every LOAD, SAVE and EXPAND intent to the playlist manager,
     * so all three work on the same stored file.
     */
    private final static String PLAYLIST_FILENAME = "Podcast23951_playlist.json";
    /**
     * Selected on the cache service as soon as it connects; a LOADED broadcast only starts cache
     * cleanup when its FILENAME extra equals this value.
     */
    private final static String CACHE_FILENAME = "Podcast23951_cache.dat";

    /**
     * Ids for the managed-dialog API: DIALOG_GETTING_TRACK_INFO is shown first while metadata
     * loads, then removed and replaced by DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the ringtone flow.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * These values are stored in pendingPermissionGroup and also used as the requestCode of the
     * storage permission request, so onRequestPermissionsResult can map the answer back to a
     * RingtoneManager type without any other state.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Context-menu group ids; onContextItemSelected switches on the group, while each item's id
     * carries the list position of the row it was created for.
     */
    private static final int GROUP_AUDIO_CONTEXT_RINGTONE = 1;
    private static final int GROUP_AUDIO_CONTEXT_NOTIFICATION = 2;
    private static final int GROUP_AUDIO_CONTEXT_ALARM = 3;
    private static final int GROUP_AUDIO_CONTEXT_SHARE = 4;
    private static final int GROUP_AUDIO_CONTEXT_TRACK_INFO = 6;
    private static final int GROUP_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_AUDIO_CONTEXT_DOWNLOAD = 12;
    private static final int GROUP_AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_AUDIO_CONTEXT_STREAM = 14;
    private static final int GROUP_AUDIO_CONTEXT_PLAY = 15;
    private static final int GROUP_AUDIO_CONTEXT_PAUSE = 16;
    private static final int GROUP_AUDIO_CONTEXT_STOP = 17;
    private static final int GROUP_AUDIO_CONTEXT_REWIND = 18;
    private static final int GROUP_AUDIO_CONTEXT_DELETE = 19;

    /**
     * Static, so its value is shared by every instance of this screen; while it is false the
     * download entries are never added to the context menu.
     */
    private static boolean downloadEnabled = false;
    /**
     * Static helper shared by all instances; isParentReachable asks it about the "material" theme.
     */
    private static AndromoActivity.TemplateHelper themeHelper = new AndromoActivity.TemplateHelper();
    /**
     * The list this screen shows; replaced whenever the playlist manager broadcasts a loaded or
     * expanded playlist, or when the audio service already holds an equivalent instance.
     */
    private Playlist playlist;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Saved and restored with the instance state and reapplied to the description's ScrollView
     * after the info dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are filled by showTrackInfo, read by onPrepareDialog and saved
     * in onSaveInstanceState, so the info dialog can be shown again with the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is up. It is
     * parcelled on save, and onCreate then loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata loader, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackMetadataLoader trackInfoTask;
    /**
     * True while the info dialog is open; both dialog close paths reset it and onPrepareDialog
     * only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isDifferentFromLast against a live stream's URL; a match skips the remote
     * lookup. It travels through the instance state under "LastBad7Html".
     */
    volatile String lastBad7HtmlUrl;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is inflated.
     */
    private boolean progressPending;
    /**
     * True when the playlist goes through the playlist manager rather than being built from
     * resources here; it gates saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the audio service are available; it is
     * cleared after that one attempt, whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the Refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private int pendingFlags = -536870913;
    private int lastFlags = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Ringtone group and list row waiting for write-settings or storage access; -1 in either field
     * means nothing is pending, and onActivityResult only continues when both are set.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * cacheBound/cacheBinding, like serviceBound/serviceBinding, let onStart skip binding while a
     * connection exists or is still being made.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore adapterSource;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private CacheCleanupTask cacheCleanupTask;
    private boolean ringtoneStoragePending = false;
    private boolean notificationStoragePending = false;
    private boolean alarmStoragePending = false;
    /**
     * Key under which setRepeatMode stores the mode's enum name, in the preferences file
     * PREF_REPEAT_FILE that getRepeatMode reads.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_REPEAT_FILE = "cloud.lornevia.quranalzainahmed.SoundBoardActivity";
    private MenuItem refreshMenuItem;
    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Gates both the Share entry in the context menu and the action that handles it.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = false;
    /**
     * Toggled by blinker on every run, alternating the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * These views are looked up lazily; onStop and playTrackAt drop trackTitleView, so the next
     * use finds it again in the current layout.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Last text written to the track title; saved and restored so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 means not read yet; onCreate fills it from ContentUtils.getAppColor, and share text
     * passes it to ContentUtils.getAppName.
     */
    int appColor = -1;
    /**
     * Set from the toolbar palette callback; a background of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Starts a new cleanup pass over this playlist's cache entries; it is called when either
     * service connects and when the cache file finishes loading, and onStop cancels the stored
     * task.
     */
    private void cacheCleanupTaskStart() {
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
        }
        cacheCleanupTask = new Podcast23951.CacheCleanupTask();
        if (cacheCleanupTask != null) {
            cacheCleanupTask.execute();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.matchesTemplate(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the audio service is bound and currently holds a playlist that isSameAs this
     * screen's; prev/next and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service before sending the
     * play action; pause and stop just send the service's own action strings. Prev and next go to
     * the service only when it plays this playlist, otherwise they move the local cursor and
     * redraw the list so the highlighted row follows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service must hold this playlist before the play intent arrives, because
                    // TRACK_INDEX is an index into it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    final Intent intent = new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    );
                    // Falls back to 0 without a playlist; e.g. a current index of 3 sends
                    // TRACK_INDEX 3.
                    intent.putExtra(
                            "cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                            "cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE",
                            2
                    );
                    // Sent as a start command rather than a method call, so the service is
                    // started, not just bound, and is not tied to this activity's binding.
                    this.startService(intent);
                    AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast23951");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    ));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    ));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track
                // and its broadcasts update the screen.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                            this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    ));
                } else if (this.playlist != null) {
                    // Nothing is playing this list, so only the local cursor moves; the adapter
                    // refresh moves the highlight.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist has been loaded yet, e.g. while the playlist manager is still
                    // working.
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                            this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    ));
                } else if (this.playlist != null) {
                    // MANUAL marks the move as user-initiated when the playlist advances.
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String shuffleText = null;
                Playlist.Order order;
                if (this.getPlaybackOrder() == Playlist.Order.SEQUENTIAL) {
                    order = Playlist.Order.SHUFFLE;
                    shuffleText = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.Order.SEQUENTIAL;
                    shuffleText = this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                String repeatText = null;
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatText = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatText = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatText = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row; every entry uses the row position as its item id so
     * onContextItemSelected can find the track again. Remote, downloadable items not yet cached
     * get download and stream entries chosen by their cache status; local or cached items get
     * play, pause and stop from the playlist's recorded player state plus a delete entry. Without
     * a bound cache service only the header and Share appear.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // The track title heads the menu; a null item falls back to a generic title.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean canStream;
                boolean canDownload;
                boolean isDownloading;
                // This branch covers downloadable remote items that are not in the cache; local or
                // cached items fall to the else branch.
                if (item != null && item.isDownloadable() && !item.isLocal() && !this.audioCacheService.isCached(item.url)) {
                    if (downloadEnabled) {
                        final CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.url);
                        // Download is offered only when the item's cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED and PLAYING, e.g. STOPPED still allows it.
                        canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the item is STREAMING; plain
                            // download is still offered.
                            if (this.audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_AUDIO_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download, not while the item is merely
                    // QUEUED.
                    isDownloading = this.audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(GROUP_AUDIO_CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; QUEUED still allows it.
                    final CacheItem.CacheStatus streamStatus = this.audioCacheService.getStatus(item.url);
                    canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_AUDIO_CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind for the current track only apply when the service
                    // holds this playlist and this row is its current one.
                    boolean itemMatch = this.audioService != null && this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isInProgress = itemMatch && this.playlist.isCurrent(position);
                    if (isInProgress && this.audioService.isPlaying()) {
                        menu.add(GROUP_AUDIO_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind only once the position is
                    // past 0; rows not in progress get rewind if the cache has a saved progress
                    // above 0 for their URL.
                    if (isInProgress && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(GROUP_AUDIO_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(GROUP_AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean itemMatch = this.audioService != null && this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isInProgress = itemMatch && this.playlist.isCurrent(position);
                    // For local or cached items the state comes from the playlist's playerState,
                    // which synchronizePlaylist copies from the service, rather than from the
                    // service itself.
                    final AudioService.PlaybackState state = this.playlist.playerState;
                    // Play is offered unless this very row is playing; e.g. a paused current row
                    // gets Play and Stop, a playing one gets Pause and Stop.
                    if (!(isInProgress && state == AudioService.PlaybackState.Playing)) {
                        menu.add(GROUP_AUDIO_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isInProgress) {
                        // Preparing also offers pause, so a track that is still loading can be
                        // held.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_AUDIO_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_AUDIO_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.url) > 0) {
                        menu.add(GROUP_AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the file is actually in the cache.
                    canStream = ((item != null && this.audioCacheService.isCached(item.url)));
                    if (canStream) {
                        menu.add(GROUP_AUDIO_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added last, after whichever playback and cache entries applied.
            if (this.shareEnabled) {
                menu.add(GROUP_AUDIO_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. Only the index travels in the intent, so the
     * playlist is placed in the manager's static slot first; the launch itself is handed to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            final Intent intent = new Intent(this, Podcast23951_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast23951_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Dispatches context-menu picks by group id and reads the list position back from the item id.
     * Every recognised group returns true even when nothing happened, e.g. pausing a row that is
     * no longer current; unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        Intent intent = null;
        final int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_AUDIO_CONTEXT_RINGTONE: {
                    // Setting a ringtone needs the system write-settings grant first and storage
                    // permission second; requestSettingsPermission remembers the group and row so
                    // onActivityResult can continue with handleStoragePermission.
                    if (this.ringtoneStoragePending) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_NOTIFICATION: {
                    if (this.notificationStoragePending) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_ALARM: {
                    if (this.alarmStoragePending) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_SHARE: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                // Shares a plain-text description of the item; if it comes back
                                // empty, a generic listening-to line with the app name is sent
                                // instead.
                                final String report = this.describeTrack(item);
                                final String text = report.length() == 0
                                        ? this.getString(R.string.listening_to, ContentUtils.getAppName(this, this.appColor))
                                        : report;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_TRACK_INFO: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // The item is parked here; showing the progress dialog makes
                            // onPrepareDialog start the actual metadata fetch for it.
                            this.pendingTrackInfoItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        // Live streams and items that cannot be downloaded are ignored.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // With the cache service bound the request goes straight to it;
                                // this call passes true as its last argument where plain download
                                // passes false, matching the AUTOPLAY extra of the fallback
                                // intent.
                                this.audioCacheService.download(item.url, false, true);
                            } else {
                                // Not bound yet: the same request goes out as a start command, so
                                // the pick is not lost; DOWNLOADED or ALREADY_IN_CACHE then
                                // triggers playback in AudioCacheServiceReceiver.
                                final Intent downloadIntent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast23951");
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_DOWNLOAD: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Same as download-and-play, but without autoplay, so the file is
                                // only stored.
                                this.audioCacheService.download(item.url, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_CANCEL_DOWNLOAD: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // Requires the bound cache service; without it a cancel pick does
                            // nothing.
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_STREAM: {
                    // Streaming and playing share playTrackAt; which source is used is left to the
                    // services.
                    this.playTrackAt(position);
                    AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast23951");
                    break;
                }
                case GROUP_AUDIO_CONTEXT_PLAY: {
                    this.playTrackAt(position);
                    AnalyticsTracker.trackEvent("Podcast", "Play", "Podcast23951");
                    break;
                }
                case GROUP_AUDIO_CONTEXT_PAUSE: {
                    // Only acts if the row is still the service's current track in this playlist;
                    // otherwise the pick does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 2;
                        // Caching is switched on each time this screen commands the service.
                        this.audioService.setCacheEnabled(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_STOP: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewinding the playing row seeks the player to 0 and clears the saved position;
                // any other row only has its saved position reset to 0, which playTrackAt later
                // sends as SEEK_TO. Without a cache service a non-current row cannot be rewound
                // and nothing is redrawn.
                case GROUP_AUDIO_CONTEXT_REWIND: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }
                            rewound = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        // Redraw so progress indicators show the reset position.
                        if (rewound) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_AUDIO_CONTEXT_DELETE: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                // As with downloads, a bound service is called directly and an
                                // unbound one gets a DELETE start command; the DELETED broadcast
                                // then toasts for URLs in this playlist.
                                this.audioCacheService.deleteCachedFile(item.url);
                            } else {
                                final Intent deleteIntent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", item.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Tears down what onStart set up. Receivers are unregistered here, so broadcasts sent while
     * stopped are missed; onStart registers them again and the service connections restart
     * cleanup.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back unless the manager is already saving, which avoids
        // sending a second SAVE while one is in progress.
        if (this.playlistExpandable && !Podcast23951_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelled before the services are unbound, because the cleanup task reads both service
        // fields from a background thread.
        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Both flags are reset so the next onStart binds again; a binding not yet connected,
            // or whose service disconnected, is released too.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache is detached from the adapter before the cache service is unbound, so rows are
        // not drawn from a service that is going away.
        final EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped so these views are looked up again after a restart; hideRefreshProgress also
        // clears progressPending.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded so it only runs
     * when onStop has undone it or it never ran.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start, so a change made in the preferences screen applies when the user
        // comes back.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();
        // cacheBinding is set before bindService so another start before cacheConnection reports
        // back does not bind twice; cacheConnection then sets cacheBound.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            final Intent intent = new Intent(
                    "cloud.lornevia.quranalzainahmed.AudioCache.action.START",
                    null, this, AudioCacheService.class
            );
            this.bindService(
                    intent,
                    this.cacheConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // The cache receiver hears download, status, deletion, load, cancel and error broadcasts;
        // CATEGORY_DEFAULT is added so broadcasts that carry that category still match the filter.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }
        // The audio receiver hears state, now-playing text, position, track and error broadcasts,
        // but AudioServiceReceiver acts only when the service plays this playlist.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter();
            audioFilter.addAction("cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranalzainahmed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranalzainahmed.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranalzainahmed.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.lornevia.quranalzainahmed.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        // Results of SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("cloud.lornevia.quranalzainahmed.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("cloud.lornevia.quranalzainahmed.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager reports load, save, expand and error results on these actions; only
        // this podcast's prefixed actions are listened to.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, so
     * refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back from the system write-settings page: if access is now granted, the remembered group and
     * row move on to the storage-permission step; otherwise the pending pair is cleared. The
     * decision uses canWriteSettings, not resultCode.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == Podcast23951.REQUEST_MANAGE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    this.handleStoragePermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // An empty grantResults array, as for an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Builds the two managed dialogs once; their contents are filled in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                // Both close paths clear showingTrackInfo, so recreation does not reopen the
                // dialog and onSaveInstanceState stops sampling its scroll offset.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dlg, final int id) {
                        Podcast23951.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        Podcast23951.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because the loaders report no progress, only a final result.
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the running loader, forgets the item and removes the dialog so
                // the next showDialog creates it again; with no loader stored, the cancel only
                // dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Podcast23951.this.trackInfoTask != null) {
                            Podcast23951.this.trackInfoTask.cancel(true);
                            Podcast23951.this.trackInfoTask = null;
                            Podcast23951.this.pendingTrackInfoItem = null;
                            Podcast23951.this.removeDialog(Podcast23951.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Podcast23951.DIALOG_TRACK_INFO) {
            // Only fills the view while the dialog is meant to be showing and the view has been
            // inflated by onCreateDialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView txtView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    // An empty title shows a placeholder, so the title row never disappears.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        txtView.setText(this.trackInfoTitle);
                    } else {
                        txtView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Same show-or-hide pattern for each section; after showTrackInfo, which sets
                // artist, album and year to empty strings, these three sections are hidden.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(this.trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(this.trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(this.trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener-statistics section has text only when showTrackInfo received
                // metadata; otherwise it is set to "" and hidden.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(this.trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(this.trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY offset can apply to the full description height.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Podcast23951.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Podcast23951.DIALOG_GETTING_TRACK_INFO) {
            // Set by the TRACK_INFO menu action or restored from saved state after recreation.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the remote loader unless their URL equals lastBad7HtmlUrl, in
                // which case empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLast(item.url)) {
                        this.pendingTrackInfoItem = item;
                        final TrackMetadataLoader.Listener listener = new TrackMetadataLoader.Listener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Kept in trackInfoTask so the progress dialog's cancel can stop it.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.url);
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    final TrackMetadataLoader.Listener listener = new TrackMetadataLoader.Listener() {
                        @Override
                        public final void onMetadataLoaded(final TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Bundled assets are opened as a file descriptor under the playlist's
                    // audioFolder, e.g. folder "audio" and file "a.mp3" open "audio/a.mp3"; a null
                    // or empty folder uses the file name alone.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String trackFile = item.url;
                            final String folder = this.playlist.audioFolder;
                            final String filePath = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        } catch (final IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Podcast23951.DIALOG_GETTING_TRACK_INFO);
                                        Podcast23951.this.showToast(Podcast23951.this.getString(R.string.error_no_description_available, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is treated as a remote file whose metadata is read over
                        // HTTP from its URL.
                        final HttpInfoTask httpTask = new HttpInfoTask(listener);
                        this.trackInfoTask = httpTask;
                        httpTask.execute(item.url);
                    }
                }
            } else {
                // No item to describe, e.g. the restored parcel was empty: the dialog closes with
                // a generic message and the failure is logged.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Podcast23951.DIALOG_GETTING_TRACK_INFO);
                            Podcast23951.this.showToast(Podcast23951.this.getString(R.string.error_no_description_available, Podcast23951.this.getString(R.string.audio_track)));
                        }
                    });
                }
                AnalyticsTracker.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcelled so a recreated activity knows a fetch was running and forces a fresh playlist
        // load.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        final int id = item.getItemId();
        if (id == R.id.preferences) {
            final Intent intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            processed = true;
        } else if (id == R.id.share) {
            // Prefers what the active service reports: the listening_to string around the
            // now-playing text, then a space and the current URL, e.g. "Ep 1" and URL u give the
            // listening_to text for "Ep 1" followed by " u". The no_track placeholder is never
            // reported. Without an active service the playlist's current item is described
            // instead.
            String report = "";
            if (this.audioService != null && this.audioService.isActive()) {
                final String track = this.audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                    report = this.getString(R.string.listening_to, track);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (report.length() > 0) {
                        report += " ";
                    }
                    report += currentItem.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                report = this.describeTrack(this.playlist.getCurrentItem());
            }
            // Nothing to report, e.g. no service and no current index: falls back to a line naming
            // the app.
            if (report.length() == 0) {
                report = this.getString(R.string.listening_to, ContentUtils.getAppName(this, this.appColor));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, report);
            this.startActivity(intent);
            processed = true;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass()
                ));
            }
            processed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first because the expanded playlist rebuilds the
            // adapter, which scrolls back to the saved listIndex.
            this.savePlaylistState();
            this.expandPlaylist();
            AnalyticsTracker.trackEvent("Podcast", "Refresh", "Podcast23951");
            AnalyticsTracker.logEvent("Podcast", "Refresh", null);
            processed = true;
        } else if (id == R.id.shuffle_mode_on) {
            final Playlist.Order order = Playlist.Order.SHUFFLE;
        } else if (id == R.id.shuffle_mode_off) {
            final Playlist.Order order = Playlist.Order.SEQUENTIAL;
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.goto_current_track) {
            boolean matching;
            // Jumps to the episode screen only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            int position = -1;
            if (this.playlist != null && this.audioService != null) {
                matching = this.playlist.isSameAs(this.audioService.getPlaylist());
                position = this.playlist.getCurrentIndex();
            } else {
                matching = false;
            }
            if (matching && position != -1) {
                final Intent activityIntent = new Intent(this, Podcast23951_Episode.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityIntent.putExtra("TRACK_INDEX", position);
                Podcast23951_PlaylistManager.setCurrentPlaylist(this.playlist);
                this.startActivity(activityIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
            }
            processed = true;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean matching;
            int position = -1;
            if (this.playlist != null && this.audioService != null) {
                matching = this.playlist.isSameAs(this.audioService.getPlaylist());
                position = this.playlist.getCurrentIndex();
            } else {
                matching = false;
            }
            gotoItem.setVisible(matching && position != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, Share is pinned to the toolbar with its icon; otherwise the item is removed
        // from the menu.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered for show/hideRefreshProgress, and a progress request that
        // came before inflation is replayed now; without a refresh action the reference is dropped
        // so later calls do nothing.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int titles) {
        if (background != -1) {
            this.toolbarColor = background;
        }
    }

    /**
     * Asks the playlist manager to write this playlist to PLAYLIST_FILENAME. The playlist itself
     * goes through the manager's static slot, not the intent, so the slot must be set before the
     * command runs; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.SAVE",
                null, this, Podcast23951_PlaylistManager.class);
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        Podcast23951_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME if it is no older than maxAgeMS; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist. E.g. onCreate passes DateUtils.DAY_IN_MILLIS, one day.
     */
    private void loadPlaylist(final long maxAgeMS) {
        final Intent intent = new Intent(
                "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.LOAD",
                null, this, Podcast23951_PlaylistManager.class);
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS
        );
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist inside the manager: a template playlist carrying path, order, repeat
     * mode and detail class is placed in the static slot, and the four resource arrays travel as
     * ids. SAVE_AFTER_EXPANDING asks the manager to store the result too; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status ends the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast23951_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Podcast23951/podcast_playlist_640756_409637_23951";
        builder.updateMode = Playlist.UpdateMode.MANUAL;
        builder.order = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "cloud.lornevia.quranalzainahmed.Podcast23951_Episode";
        // The template must be in the slot before the EXPAND command is started.
        Podcast23951_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast23951_track_files
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast23951_track_titles
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast23951_track_descriptions
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast23951_track_types
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra(
                "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later just gives it the new playlist and cache;
     * then restores the saved scroll row and, if autoplay was requested, plays track 0 when the
     * service is stopped or is paused on another playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService));
            } else {
                final EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        // A null cache is not pushed, so an adapter keeps its previous cache until
                        // onStop or a disconnect clears it.
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePlaylistState, or 0 on first run.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                final boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A paused service on this same playlist is left paused rather than restarted from
                // track 0.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The repeat mode that setRepeatMode stored last, OFF while none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getSharedPreferences(PREF_REPEAT_FILE, Context.MODE_PRIVATE);
        return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.Order getPlaybackOrder() {
        Playlist.Order order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getOrder();
            } else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index in this activity's private preferences. findFirstCompletelyVisibleItemPosition returns
     * -1 when no row is fully visible, e.g. an empty list, and that is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M write-settings access needs no runtime grant, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the group and row, then asks the user before opening the system write-settings
     * page for this package. Any answer other than the positive button, or cancelling, forgets the
     * pending pair; the positive path resumes in onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int group, final int item) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = item;
        final String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:cloud.lornevia.quranalzainahmed"));
                        Podcast23951.this.startActivityForResult(intent, Podcast23951.REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast23951.this.pendingPermissionGroup = -1;
                        Podcast23951.this.pendingPermissionItem = -1;
                        break;
                    }
                    default: {
                        Podcast23951.this.pendingPermissionGroup = -1;
                        Podcast23951.this.pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dlg) {
                Podcast23951.this.pendingPermissionGroup = -1;
                Podcast23951.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * If the refresh item is not inflated yet, the request is kept in progressPending and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clears the spinner view and the pending flag; safe to call when no spinner is shown.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Builds share text: the title, then artist, album and release date in parentheses as
     * available, then the URL, all wrapped in the listening_to string. E.g. title "Ep 1", album
     * "S1", no artist or date and URL u give "Ep 1 (S1) u". Without a title only the URL is used,
     * and with neither the name is empty.
     */
    private String describeTrack(final AudioItem item) {
        String name = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveDateReleased = false;
                String trackInfo = title;
                final String artist = item.artist;
                final String album = item.album;
                final String dateReleased = item.dateReleased;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveDateReleased = (dateReleased != null && dateReleased.length() > 0);
                if (haveArtist || haveAlbum || haveDateReleased) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (haveDateReleased) {
                            // The release date string is parsed by DateParser and reformatted as a
                            // numeric date for the device's locale.
                            final long itemTime = DateParser.parse(dateReleased).getTime();
                            trackInfo = trackInfo + ", " + DateUtils.formatDateTime(this, itemTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveDateReleased) {
                            final long itemTime = DateParser.parse(dateReleased).getTime();
                            trackInfo = trackInfo + ", " + DateUtils.formatDateTime(this, itemTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                        }
                    } else if (haveDateReleased) {
                        final long itemTime = DateParser.parse(dateReleased).getTime();
                        trackInfo += DateUtils.formatDateTime(this, itemTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                    }
                    trackInfo += ")";
                }
                // trackInfo starts with the non-empty title here, so the separating space is
                // always added.
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                name = trackInfo + item.url;
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    name = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, name);
    }

    /**
     * False for a null URL, so a live stream without a URL never gets a remote lookup.
     */
    private boolean isDifferentFromLast(final String url) {
        return url != null && !url.equals(this.lastBad7HtmlUrl);
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by handing the item, its audio folder
     * and the RingtoneManager type to SetRingtoneService; the result comes back as a RINGTONE_SET
     * or ERROR broadcast. It needs mounted external storage and a valid row, and live streams are
     * refused.
     */
    private void setRingtone(final int position, final int type) {
        final String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String typeName = this.getRingtoneTypeName(type);
                        final String msg = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = true;
                        // On a device whose phone type is PHONE_TYPE_NONE only the ringtone type
                        // is refused; notification and alarm sounds still go ahead. Without a
                        // TelephonyManager the device is treated as having a phone.
                        final TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telMan != null) {
                            hasPhone = (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.lornevia.quranalzainahmed.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("cloud.lornevia.quranalzainahmed.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("cloud.lornevia.quranalzainahmed.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = this.getRingtoneTypeName(type);
            final String msg = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types used here.
     */
    private String getRingtoneTypeName(final int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Second step after write-settings: if storage permission is already granted, sets the sound
     * at once and clears the pending pair; otherwise requests it with the group as request code,
     * so onRequestPermissionsResult knows the type. When the platform advises a rationale, an
     * explanation dialog comes first and only its positive button makes the request.
     */
    private void handleStoragePermission(final int group, final int item) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the group back from the field, which still holds the value
                                // set at the top of this method.
                                ActivityCompat.requestPermissions(Podcast23951.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast23951.this.pendingPermissionGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast23951.this.pendingPermissionGroup = -1;
                                Podcast23951.this.pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                Podcast23951.this.pendingPermissionGroup = -1;
                                Podcast23951.this.pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        Podcast23951.this.pendingPermissionGroup = -1;
                        Podcast23951.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // No rationale needed: request directly, e.g. group 2 comes back as requestCode 2
                // and sets a notification sound.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
        } else {
            switch (group) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    this.setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    this.setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                    this.setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if needed; serviceBinding keeps
     * repeated calls from binding again before audioConnection reports back.
     */
    private void bindAudioService() {
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent(
                    "cloud.lornevia.quranalzainahmed.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE",
                    2
            );
            this.bindService(
                    intent,
                    Podcast23951.this.audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
    }

    /**
     * Loader callback that closes the progress dialog and opens the info dialog. The loader
     * references are cleared at once, while the field updates and dialog calls are posted to
     * uiHandler so they run on the main thread whichever thread the loader reports from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (Podcast23951.this.uiHandler != null) {
            Podcast23951.this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Podcast23951.DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts as present unless it is null or the shared empty instance;
                    // only then is the song title appended after a blank line and, for a live
                    // stream, the listener statistics built, e.g. item "Radio" and song "Track"
                    // give "Radio", two line separators, "Track".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = !item.type.isLiveStream() ? "" : ((metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, which hides those sections in
                    // onPrepareDialog; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched description starts scrolled to the top.
                    Podcast23951.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast23951.this.showDialog(Podcast23951.DIALOG_TRACK_INFO);
                    // Logs whether the URL differed from lastBad7HtmlUrl.
                    if (Podcast23951.this.isDifferentFromLast(item.url)) {
                        AnalyticsTracker.logEvent("Podcast", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsTracker.logEvent("Podcast", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE
     * in the shared preferences file named cloud.lornevia.quranalzainahmed.SoundBoardActivity; a
     * non-empty text is also toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getSharedPreferences(PREF_REPEAT_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other's text instead of queuing;
     * null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it can be saved and
     * shown later.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Makes position current, then asks the service to play it, resuming from the position the
     * cache saved for that URL through SEEK_TO. The item is read through the adapter's playlist,
     * so nothing plays before the adapter exists. If the service is not bound yet, the same play
     * intent is also used to bind.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // A row outside the adapter's playlist gives no item, and nothing is sent.
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            final Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass()
            );
            intent.putExtra(
                    "cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX",
                    position
            );
            if (this.audioCacheService != null) {
                final int msec = this.audioCacheService.getProgress(item.url);
                // E.g. a saved 90000 ms resumes 90 s into the track; a negative value sends no
                // SEEK_TO.
                if (msec >= 0) {
                    intent.putExtra(
                            "cloud.lornevia.quranalzainahmed.extra.SEEK_TO",
                            msec
                    );
                }
            }
            this.startService(intent);
            // Dropped so the next status text looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // serviceBinding is set before binding, the same guard bindAudioService uses.
                this.serviceBinding = true;
                this.bindService(
                        intent,
                        Podcast23951.this.audioConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.lornevia.quranalzainahmed.SetRingtoneService.ERROR".equals(action)) {
                Podcast23951.this.showToast(context.getString(R.string.error_message, intent.getStringExtra("cloud.lornevia.quranalzainahmed.SetRingtoneService.MESSAGE")));
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the stored repeat mode and the playback order, synchronise it with
     * the service, rebuild the adapter and refresh the menu; LOADED also saves it back, and
     * EXPANDED ends the refresh spinner. A playlist that could not be loaded is rebuilt by
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playingThisPlaylist = false;
            if ("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: the service counts as playing this
                // list if it has no playlist or its playlist isSameAs the old one.
                playingThisPlaylist = (Podcast23951.this.audioService != null && (Podcast23951.this.audioService.getPlaylist() == null || Podcast23951.this.audioService.getPlaylist().isSameAs(Podcast23951.this.playlist)));
                final Playlist.RepeatMode repeatMode = Podcast23951.this.getRepeatMode();
                final Playlist.Order order = Podcast23951.this.getPlaybackOrder();
                final Playlist playlist = Podcast23951_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast23951.this.playlist = playlist;
                    Podcast23951.this.playlist.repeatMode = repeatMode;
                    Podcast23951.this.playlist.order = order;
                    synchronizePlaylist(Podcast23951.this.playlist);
                    Podcast23951.this.refreshAdapter();
                    // Written back right after loading, so the stored copy holds the repeat mode
                    // and order applied here.
                    Podcast23951.this.savePlaylist();
                    if (playingThisPlaylist) {
                        Podcast23951.this.audioService.setPlaylist(Podcast23951.this.playlist);
                        Podcast23951.this.audioService.playerType = 2;
                    }
                    Podcast23951.this.supportInvalidateOptionsMenu();
                }
            } else if ("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy, e.g. none saved yet or older than the max age: rebuild
                // from resources.
                Podcast23951.this.expandPlaylist();
            } else if ("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = (Podcast23951.this.audioService != null && (Podcast23951.this.audioService.getPlaylist() == null || Podcast23951.this.audioService.getPlaylist().isSameAs(Podcast23951.this.playlist)));
                final Playlist.RepeatMode repeatMode = Podcast23951.this.getRepeatMode();
                final Playlist.Order order = Podcast23951.this.getPlaybackOrder();
                final Playlist playlist = Podcast23951_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast23951.this.playlist = playlist;
                    Podcast23951.this.playlist.repeatMode = repeatMode;
                    Podcast23951.this.playlist.order = order;
                    synchronizePlaylist(Podcast23951.this.playlist);
                    Podcast23951.this.refreshAdapter();
                    if (playingThisPlaylist) {
                        Podcast23951.this.audioService.setPlaylist(Podcast23951.this.playlist);
                        Podcast23951.this.audioService.playerType = 2;
                    }
                    Podcast23951.this.supportInvalidateOptionsMenu();
                }
                Podcast23951.this.hideRefreshProgress();
            } else if ("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status reacts, by stopping the spinner; valueOf throws
                // for a status name that PlaylistStatus does not define.
                final String sStatusValue = intent.getStringExtra("cloud.lornevia.quranalzainahmed.PlaylistManager.extra.STATUS");
                if (sStatusValue != null) {
                    final PlaylistStatus error = PlaylistStatus.valueOf(sStatusValue);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            Podcast23951.this.hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Hands the newly adopted playlist to the service while keeping the service's current
         * track. If the service's playlist is neither this object nor field-for-field equal to it
         * but isSameAs it, the current index is found again in the new items and the service's
         * state is copied over. A service playlist that is not isSameAs this one is left
         * untouched.
         */
        private void synchronizePlaylist(final Playlist playlist) {
            if (Podcast23951.this.audioService != null && playlist != null) {
                final Playlist audioPlaylist = Podcast23951.this.audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.verifyState();
                    // The service's playlist counts as equivalent when every stored field matches
                    final Playlist current = Podcast23951.this.playlist;
                    // this.playlist was already replaced by the caller, so the comparison is
                    // between the service's playlist and the new one.
                    final boolean equivalent;
                    if (current == audioPlaylist) {
                        equivalent = true;
                    } else if (current != null) {
                        equivalent = EqualsUtil.areEqual(audioPlaylist.title, current.title)
                                && EqualsUtil.areEqual(audioPlaylist.detailActivityClassName, current.detailActivityClassName)
                                && EqualsUtil.areEqual(audioPlaylist.updateMode, current.updateMode)
                                && EqualsUtil.areEqual(audioPlaylist.audioFolder, current.audioFolder)
                                && EqualsUtil.areEqual(audioPlaylist.order, current.order)
                                && EqualsUtil.areEqual(audioPlaylist.timestamp, current.timestamp)
                                && EqualsUtil.areEqual(audioPlaylist.repeatMode, current.repeatMode)
                                && EqualsUtil.areEqual(audioPlaylist.description, current.description)
                                && EqualsUtil.areEqual(audioPlaylist.items, current.items)
                                && EqualsUtil.areEqual(audioPlaylist.path, current.path)
                                && audioPlaylist.getCurrentIndex() == current.getCurrentIndex();
                    } else {
                        equivalent = false;
                    }
                    if (!equivalent) {
                        // Another playlist in the service is left alone: the method returns before
                        // setPlaylist, so its playback is not replaced.
                        if (!audioPlaylist.isSameAs(playlist)) {
                            return;
                        }
                        // Keeps the service's index if it still points at the track being played;
                        // otherwise searches the new items, first with equals and then by URL.
                        // E.g. the service plays item 4 of the old list and the refreshed list has
                        // one new episode on top: the item is found at 5 and becomes current.
                        int position = audioPlaylist.getCurrentIndex();
                        if (position == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(position), Podcast23951.this.audioService.getCurrentItem())) {
                            final AudioItem currentAudio = Podcast23951.this.audioService.getCurrentItem();
                            if (currentAudio != null) {
                                position = indexOf(
                                        playlist.items,
                                        currentAudio
                                );
                                if (position == -1) {
                                    position = playlist.indexOf(currentAudio.url);
                                }
                            } else {
                                position = -1;
                            }
                        }
                        // An index of -1 or past the end leaves the new playlist's current index
                        // as it was.
                        if (playlist.isValidIndex(position)) {
                            playlist.setCurrentIndex(position);
                        }
                    }
                    // playerState is copied for the context menu, which reads it instead of asking
                    // the service.
                    playlist.playerState = Podcast23951.this.audioService.getState();
                }
                Podcast23951.this.audioService.setPlaylist(playlist);
                Podcast23951.this.audioService.playerType = 2;
            }
        }

        /**
         * Linear search with find.equals, returning the first match or -1; a null list or item
         * also gives -1.
         */
        private int indexOf(final List<? extends AudioItem> list, final AudioItem find) {
            int index = -1;
            if (list != null && find != null) {
                for (int i = 0, count = list.size(); i < count; ++i) {
                    if (find.equals(list.get(i))) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletion of a URL in this
     * playlist is toasted, LOADED for CACHE_FILENAME starts cleanup, errors with a message are
     * toasted, and DOWNLOADED or ALREADY_IN_CACHE start playback when AUTOPLAY was set. CANCELLED
     * is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast23951.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DELETED".equals(action)) {
                    final String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast23951.this.playlist != null && Podcast23951.this.playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast23951.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                    // LOADED for any other file name is ignored.
                    if (filename != null && filename.equals(Podcast23951.CACHE_FILENAME)) {
                        Podcast23951.this.cacheCleanupTaskStart();
                        final RecyclerView.Adapter adapter = Podcast23951.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"cloud.lornevia.quranalzainahmed.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast23951.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Downloaded or already cached: start playback when autoplay was requested
                final String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index;
                    if (Podcast23951.this.playlist != null) {
                        index = Podcast23951.this.playlist.indexOf(fromUri);
                    } else {
                        index = -1;
                    }
                    // Plays only when the URL is in this playlist and the request asked for
                    // autoplay, e.g. from Download and play; a plain download never starts
                    // playback.
                    if (index != -1 && intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false)) {
                        if (Podcast23951.this.audioService != null) {
                            Podcast23951.this.audioService.setPlaylist(Podcast23951.this.playlist);
                            Podcast23951.this.audioService.playerType = 2;
                            Podcast23951.this.audioService.setCacheEnabled(true);
                        }
                        // Uses the literal PLAY action because the service may not be bound yet,
                        // so getPlayAction cannot be asked; bindAudioService then connects if
                        // needed.
                        final Intent playIntent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PLAY", null,
                                Podcast23951.this, AudioService.class);
                        playIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", index);
                        playIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
                        Podcast23951.this.startService(playIntent);
                        Podcast23951.this.bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * playback cannot redraw this list or move its seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Podcast23951.this.isPlayingThisPlaylist()) {
                if ("cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED".equals(action)) {
                    // Redraws the list so each row's play indicator matches the new state.
                    final RecyclerView.Adapter adapter = Podcast23951.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("cloud.lornevia.quranalzainahmed.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a seek bar the position broadcast is dropped; with one, the bar and
                    // the formatted current time both move to SEEK_POSITION.
                    if (Podcast23951.this.seekBar != null) {
                        final int msec = intent.getIntExtra("cloud.lornevia.quranalzainahmed.extra.SEEK_POSITION", 0);
                        Podcast23951.this.seekBar.setProgress(msec);
                        if (Podcast23951.this.timeCurrentView == null) {
                            Podcast23951.this.timeCurrentView = (TextView) Podcast23951.this.findViewById(R.id.time_current);
                        }
                        if (Podcast23951.this.timeCurrentView != null) {
                            Podcast23951.this.timeCurrentView.setText(FormatUtils.formatTime(msec));
                        }
                    }
                } else if ("cloud.lornevia.quranalzainahmed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("cloud.lornevia.quranalzainahmed.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("cloud.lornevia.quranalzainahmed.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title and is remembered in statusText.
                    final String msg = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Podcast23951.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles cache records with the files and the player for
     * every playlist URL. Downloaded entries whose file is gone, or whose storage is not readable,
     * are marked not downloaded; QUEUED entries are downloaded while connected; PLAYING or
     * STREAMING marks on any other row are reset to STOPPED. The result says whether anything
     * changed, so onPostExecute redraws only then.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Read once: a playlist broadcast may replace the field on the main thread meanwhile.
            final Playlist playlist = Podcast23951.this.playlist;
            if (playlist != null && Podcast23951.this.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts, since only file existence is checked.
                final boolean externalStorageReady = "mounted".equals(state) || "mounted_ro".equals(state);
                final boolean isDataConnection = NetworkUtil.isAvailable();
                if (Podcast23951.this.audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSameAs(Podcast23951.this.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    final AudioItem playingItem = playingThisPlaylist ? Podcast23951.this.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // promptly.
                    for (int i = 0, count = playlist.size(); i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean currentTrack = item.isSameTrack(playingItem);
                            if (Podcast23951.this.audioCacheService.contains(url)) {
                                final CacheItem cache = Podcast23951.this.audioCacheService.getItem(url);
                                boolean isFileAccessible = false;
                                // E.g. an entry marked downloaded whose file was removed from
                                // storage fails file.exists() and is set back to not downloaded
                                // below.
                                if (cache.downloaded) {
                                    if (externalStorageReady && Podcast23951.this.audioCacheService != null && url != null && url.length() > 0) {
                                        final File file = new File(Podcast23951.this.audioCacheService.getFilePath(url));
                                        isFileAccessible = file.exists();
                                    } else {
                                        isFileAccessible = false;
                                    }
                                }
                                if (cache.downloaded && !isFileAccessible) {
                                    Podcast23951.this.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cache.status;
                                // Queued downloads resume only with a data connection and only for
                                // downloadable, non-live items.
                                if (isDataConnection && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Podcast23951.this.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPlaylist || !currentTrack) {
                                        Podcast23951.this.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs even if the URL had no
                            // cache record.
                            if (playingThisPlaylist && currentTrack) {
                                if (Podcast23951.this.audioService.isPlaying()) {
                                    if (Podcast23951.this.audioService.isStreaming()) {
                                        Podcast23951.this.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast23951.this.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (Podcast23951.this.audioService.isPaused()) {
                                    Podcast23951.this.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs; queued downloads and
                    // playback marks are left as they are.
                    for (int i = 0, count = playlist.size(); i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (Podcast23951.this.audioCacheService.contains(url)) {
                                final CacheItem cache = Podcast23951.this.audioCacheService.getItem(url);
                                boolean isFileAccessible = false;
                                if (cache.downloaded) {
                                    if (externalStorageReady && Podcast23951.this.audioCacheService != null && url != null && url.length() > 0) {
                                        final File file = new File(Podcast23951.this.audioCacheService.getFilePath(url));
                                        isFileAccessible = file.exists();
                                    } else {
                                        isFileAccessible = false;
                                    }
                                }
                                if (cache.downloaded && !isFileAccessible) {
                                    Podcast23951.this.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; skips the redraw if the task was cancelled or nothing changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast23951.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast23951.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, takes the service from the LocalBinder's reference. If the service already holds
     * a non-empty playlist that isSameAs this one, the service's instance is adopted so both share
     * one object; otherwise the service gets this playlist. It then starts cleanup, honours a
     * pending autoplay and refreshes the menu; while this.playlist is null only the menu refresh
     * happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            Podcast23951.this.serviceBound = true;
            if (Podcast23951.this.playlist != null && Podcast23951.this.audioService != null) {
                final Playlist audioPlaylist = Podcast23951.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Podcast23951.this.playlist.isSameAs(audioPlaylist)) {
                        // Adopting the service's instance keeps its current index and state, which
                        // the new adapter playlist then shows.
                        Podcast23951.this.playlist = audioPlaylist;
                        Podcast23951.this.audioService.playerType = 2;
                        Podcast23951.this.audioService.setCacheEnabled(true);
                        final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast23951.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Podcast23951.this.audioService.setPlaylist(Podcast23951.this.playlist);
                    Podcast23951.this.audioService.playerType = 2;
                    Podcast23951.this.audioService.setCacheEnabled(true);
                }
                Podcast23951.this.cacheCleanupTaskStart();
                if (Podcast23951.this.autoPlayPending) {
                    Podcast23951.this.playTrackAt(0);
                    Podcast23951.this.autoPlayPending = false;
                }
            }
            Podcast23951.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            Podcast23951.this.serviceBound = false;
        }
    };
    /**
     * Selects this podcast's cache file on the service before anything reads it, enables caching
     * in the audio service if it plays this list, gives the adapter the cache and starts cleanup.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            Podcast23951.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            Podcast23951.this.cacheBound = true;
            Podcast23951.this.audioCacheService.selectFile(Podcast23951.CACHE_FILENAME);
            if (Podcast23951.this.audioService != null && Podcast23951.this.playlist != null && Podcast23951.this.playlist.isSameAs(Podcast23951.this.audioService.getPlaylist())) {
                Podcast23951.this.audioService.setCacheEnabled(true);
            }
            final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast23951.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast23951.this.audioCacheService);
            }
            Podcast23951.this.cacheCleanupTaskStart();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The adapter loses its cache here, so rows are drawn without cache status until the
            // service reconnects.
            Podcast23951.this.cacheBound = false;
            Podcast23951.this.adapterSource = null;
            final EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast23951.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Each run shows or hides timeCurrentView according to blinkVisible and then flips the flag,
     * so successive runs alternate.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (Podcast23951.this.timeCurrentView != null) {
                if (Podcast23951.this.blinkVisible) {
                    Podcast23951.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast23951.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Podcast23951.this.blinkVisible = !Podcast23951.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while playing, so it stops on its own once playback pauses or stops. A position
     * of -1 is passed to the seek bar as is and the label shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast23951.this.audioService != null) {
                if (Podcast23951.this.seekBar != null) {
                    final int msec = Podcast23951.this.audioService.getCurrentPosition();
                    if (msec != -1) {
                        Podcast23951.this.seekBar.setProgress(msec);
                        if (Podcast23951.this.timeCurrentView == null) {
                            Podcast23951.this.timeCurrentView = (TextView) Podcast23951.this.findViewById(R.id.time_current);
                        }
                        if (Podcast23951.this.timeCurrentView != null) {
                            Podcast23951.this.timeCurrentView.setText(FormatUtils.formatTime(msec));
                        }
                    } else {
                        Podcast23951.this.seekBar.setProgress(msec);
                        if (Podcast23951.this.timeCurrentView == null) {
                            Podcast23951.this.timeCurrentView = (TextView) Podcast23951.this.findViewById(R.id.time_current);
                        }
                        if (Podcast23951.this.timeCurrentView != null) {
                            Podcast23951.this.timeCurrentView.setText("0:00");
                        }
                    }
                    if (Podcast23951.this.audioService.isPlaying()) {
                        Podcast23951.this.seekBar.postDelayed(Podcast23951.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    protected void setContentView() {
        // Inflates the shared audio layout; onCreate then finds the recycler and ad container in
        // it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast23951_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The transport buttons of audio_main all report to onClick.
        for (final int buttonId : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            this.findViewById(buttonId).setOnClickListener(this);
        }
        // Read only once per instance; -1 marks it unread.
        if (this.appColor == -1) {
            this.appColor = ContentUtils.getAppColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up before recreation, which forces a
            // playlist load with max age 0 below.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text again, e.g. an error from the audio service.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.autoPlayPending = false;
        // If the manager is already loading, a second LOAD is not sent; its broadcast will arrive
        // at the receiver registered in onStart.
        if (!Podcast23951_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A stored playlist up to one day old is reused; 0 is used while track info was
                // showing or being fetched.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast23951/podcast_playlist_640756_409637_23951";
                builder.status = Playlist.Builder.Status.BUILDING;
                final Resources r = this.getResources();
                final String[] files = r.getStringArray(R.array.Podcast23951_track_files);
                final String[] titles = r.getStringArray(R.array.Podcast23951_track_titles);
                final String[] descriptions = r.getStringArray(R.array.Podcast23951_track_descriptions);
                final String[] trackTypes = r.getStringArray(R.array.Podcast23951_track_types);
                builder.items = null;
                builder.status = Playlist.Builder.Status.BUILDING;
                boolean cancelled = false;
                // The four arrays are zipped by index and must have equal lengths; e.g. 10 files
                // with 9 titles skips the loop and leaves builder.items null.
                if (files != null && titles != null && descriptions != null && trackTypes != null && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                    builder.items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0, count = files.length; i < count; ++i) {
                        if (builder.status == Playlist.Builder.Status.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        final AudioItem.Builder trackBuilder = new AudioItem.Builder();
                        trackBuilder.file = files[i];
                        trackBuilder.title = titles[i];
                        trackBuilder.description = descriptions[i];
                        // valueOf throws IllegalArgumentException if a track-types entry is not an
                        // AudioItem.Type name.
                        trackBuilder.type = AudioItem.Type.valueOf(trackTypes[i]);
                        builder.items.add(trackBuilder.build());
                    }
                }
                if (!cancelled) {
                    // The timestamp is stamped only when building completed.
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.COMPLETE;
                }
                builder.updateMode = Playlist.UpdateMode.MANUAL;
                builder.order = this.getPlaybackOrder();
                builder.repeatMode = this.getRepeatMode();
                builder.detailActivityClassName = "cloud.lornevia.quranalzainahmed.Podcast23951_Episode";
                this.playlist = builder.build();
                // Builds the adapter right away, since no broadcast will deliver this playlist.
                this.refreshAdapter();
            }
        } else {
            // The manager is already loading: on a fresh start the flags are recomputed, after
            // recreation the restored ones are kept, and the spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast23951_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner ad is loaded into the contentAdLayout container of the layout.
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdType.BANNER);
        final Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // Records the display rotation at creation.
            this.displayRotation = disp.getRotation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onRestart();
            final PlaylistStatus status = Podcast23951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


}

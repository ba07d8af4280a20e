/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream or
 * download it through two bound services: AudioService for playback and AudioCacheService for
 * cached files and stored seek positions. onStart binds both services and registers three
 * broadcast receivers, and onStop saves the cache file, unbinds and unregisters them, so every
 * service reference may be null and each method checks for that. The shown track is identified by
 * trackIndex into the shared Playlist. showTrack fills the views, and broadcasts about state,
 * position, download progress and cache status update them only when they concern that track. The
 * options menu, context menu and play/pause buttons are recalculated from the service state and
 * the cache status whenever one of them changes.
 */
package cloud.lornevia.quranalzainahmed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays the detail view for a podcast episode in the playlist
 */
public class Podcast23951_Episode extends AndromoActivity {


    // Checks whether the parent activity can be reached
    private static AndromoActivity.TemplateHelper parentChecker = new AndromoActivity.TemplateHelper();

    // Position of the current activity in the activity class list (-1 if not found)
    int activityPosition = -1;

    // Display a share menu item in the action bar if true
    private boolean showShareItem = false;
	
	// Audio playlist
	private Playlist playlist;


    // Index of the current track
    private int trackIndex = -1;

    // Playback mode
    private PlayMode playbackMode = PlayMode.STREAM;

    // Reference the seekbar control
    private SeekBar seekBar;

    // Reference the total time text
    private TextView totalTimeText;

    // Reference the current time text
    private TextView currentTimeText;

    // Reference the status
    private TextView statusText;

    // Used to hide and show the special playback controls
    private View buttonsView;

    // Playback Buttons
    private ImageButton playButton, pauseButton;

    // Handler used to post delayed status updates
    private final Handler handler = new Handler();

    // Menu items (needed for dynamic enable/disable decisions)
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Looked up lazily by the broadcast receivers the first time a download event for the shown
     * track arrives. It is shown while a download with a known size is still short of its total,
     * and hidden on completion, cancel or error.
     */
    private ProgressBar downloadProgress;

    // Tint color for the playback controls and text
    private int tintColor = -536870913;

    // Background color of the toolbar swatch
    private int toolbarColor;

    // Click listeners for the play and pause actions
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Each listener is a single instance so updatePlaybackButtons can swap which one the buttons
     * container uses: the pause listener while the shown track plays, the play listener otherwise.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Audio Service
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called. A second onStart before the connection arrives therefore does
	 * not bind twice. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound, serviceBindRequested;
	
    // Audio Cache Service
    private AudioCacheService audioCache;
    /**
     * The same pair for the cache service: cacheServiceBinding marks a pending bind and
     * cacheServiceBound a live connection. onStop resets both together after unbinding.
     */
    private boolean cacheServiceBound, cacheServiceBinding;


    // Broadcast receiver (used to handle track changed and position changed events from the audio service)
    private AudioServiceReceiver audioReceiver;
    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and onStop unregisters them and sets the field back to null, so a null field means the
     * receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;


    // Determines if the download options are offered
    private static final boolean downloadsEnabled = false;


    /**
     * Called when the activity is starting
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The base setup runs before any view lookup. Every findViewById result below is
        // null-checked, and a view that is not found leaves its field null so that
        // updatePlaybackButtons and the other lazy lookups try again later.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast23951_activity_title);

        // Assign button listener for play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play button, the pause button and the buttons container makes a long
            // press on any of them open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Assign button listener for pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register the buttons container for the context menu
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Save the location of the current activity in relation to the activity class list
        if (activityPosition == -1) {
            // Each array entry is a class name relative to the package. It is prefixed with the
            // package name and compared with the fixed name
            // cloud.lornevia.quranalzainahmed.Podcast23951. For example, with entries {"Home",
            // "Podcast23951"} the match is at index 1, which becomes activityPosition and later
            // labels analytics events in showTrack.
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String packagePrefix = this.getPackageName() + ".";
            for (int i = 0, len = classNames.length; i < len; i++) {
                if ("cloud.lornevia.quranalzainahmed.Podcast23951".equals(packagePrefix + classNames[i])) {
                    activityPosition = i;
                    // The loop stops at the first match, so a repeated entry later in the array is
                    // ignored. If nothing matches, activityPosition stays -1.
                    break;
                }
            }
        }


        // Get the track index from the bundle (in case we got here via orientation change)
        if (savedInstanceState != null) {
            // The index saved by onSaveInstanceState under "Track" is restored here. Because
            // onStart prefers a trackIndex other than -1 over the intent's TRACK_INDEX, the same
            // track stays shown after the activity is recreated.
            trackIndex = savedInstanceState.getInt("Track");
            // showTrack needs the playlist. When the playlist is not held yet, onStart fetches it
            // from Podcast23951_PlaylistManager and then shows the restored index itself.
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // Get the playlist track index from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23951_PlaylistManager.getCurrentPlaylist();
                showTrack(startTrack);
            }
        }

        // Load and show the banner ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);

        // Handle volume control keys with this activity
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the tint color to the playback controls
        applyToolbarColor(-1);
	}


    /**
     * Finishes the activity when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }


    /**
     * Display context menu options
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The base class has already added its items. A null menu returns before any header or
        // item is set.
        if (menu == null) return;

        // Set context menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Get access to the cache
        if (audioCache == null || playlist == null) return;
        // Every item below is chosen from the current state of both services. Without the cache
        // service or a playlist, the menu keeps only its title, because choosing between the two
        // branches depends on the cache status.
        AudioItem item = playlist.getItem(trackIndex);
        // The first branch covers tracks that play without downloading: no item at that index, a
        // non-remote item, or a remote item whose url is already cached. Every other track gets
        // the download, stream, pause and stop branch.
        if (item == null || !item.isRemote() || audioCache.isCached(getCurrentFileUrl())) {

            // Local file or a file that is already cached

            if (audioService != null) {
                // Play is offered unless the shown track is both the one loaded in the service and
                // playing. Pause is offered only when it is, and Stop when it is playing or
                // paused. For example, showing track 3 while the service plays track 5 of the same
                // playlist makes isCurrentTrackPlaying false, so only Play appears.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no bound service, isCurrentTrackPlaying returns false. The negated test is
                // therefore true, so the audioService call on its right is never evaluated and
                // Play is added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }


        } else {

            // Download and Download with Playback

            if (downloadsEnabled) {
                // downloadsEnabled is a constant false, so these two download items are never
                // added to the context menu.
                if (canDownload(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
            }


            // Cancel Download
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                // Cancel appears while the cache reports QUEUED or DOWNLOADING for the track's
                // url. isQueuedOrDownloading returns false when the cache service is not bound.
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }


            // Stream
            String fileUrl = getCurrentFileUrl();
            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. For example, a NONE, QUEUED or CANCELLED status
            // allows it, and a track already streaming does not offer it again.
            boolean canStream = false;
            if (audioCache != null) {
                CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
                canStream = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }


            // Pause
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                // For remote uncached tracks, Pause and Stop follow the same rules as in the first
                // branch. audioService is only dereferenced after isCurrentTrackPlaying, which
                // already requires it to be non-null.
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }


            // Stop
            if (isCurrentTrackPlaying()) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }


        // Go To Beginning / Rewind
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Rewind is offered whenever the seek bar shows a position past zero. This includes a
            // position restored from the cache for a track that is not playing.
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }


        // Delete
        if (audioCache.isCached(getCurrentFileUrl())) {
            // audioCache was checked for null at the top of the method, so this lookup always has
            // a cache service.
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }


    /**
     * Called when an item in the context menu is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the fixed ids that onCreateContextMenu assigns. Any other id goes to
        // the base class.
        switch (item.getItemId()) {

            // Download and Play
            case 11:
                // When the cache service is bound, it is called directly. Otherwise the same
                // request goes out as a DOWNLOAD intent that starts AudioCacheService, with
                // AUTOPLAY true to match the true third argument of the direct call. The
                // DOWNLOADED handler reads that same AUTOPLAY extra to decide whether to start
                // playback.
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false, true);
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", true);
                    startService(intent);
                }
                // The analytics event is logged whichever path carried the request.
                AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast23951");
                return true;


            // Download
            case 12:
                // This uses the same two paths as download-and-play but with autoplay false. The
                // DOWNLOADED handler therefore only records the file as downloaded instead of
                // playing it.
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;


            // Cancel Download
            case 13:
                // Cancel has no intent fallback: without a bound cache service nothing is sent,
                // but the item is still reported as handled.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUrl());
                }
                return true;


            // Stream
            case 14:
                // Stream forces PlayMode.STREAM whatever the saved preference, so startPlayback
                // plays an uncached remote file over the network instead of downloading it first.
                startPlayback(PlayMode.STREAM);
                AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast23951");
                return true;


            // Play
            case 15:
                // Play uses playbackMode, which onStart reads from PodcastPreferences. An uncached
                // remote track therefore streams or downloads depending on that setting.
                startPlayback(playbackMode);
                AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast23951");
                return true;


            // Pause
            case 16:
                // Pausing only applies when the service holds the shown track. pausePlayback
                // repeats the same check.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;


            // Stop
            case 17:
                // Stop is sent as a STOP intent to AudioService, and only when the service holds
                // this playlist. A different playlist loaded in the service is left running.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;


            // Go to beginning / rewind
            case 18:
                // Rewind seeks the service to 0 ms and stores 0 as the seek position of the
                // playlist's current item, so a later visit restores the start instead of the old
                // position.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) audioCache.setProgress(currentTrack.url, 0);
                    }

                    // The seek bar belongs to the shown track, so it is reset only when the shown
                    // track is the one the service holds. Otherwise it keeps the shown track's own
                    // stored position.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;


            // Delete
            case 19:
                // Delete uses the bound cache or a DELETE intent. The DELETED broadcast handler
                // then shows the deleted message and refreshes the menus.
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Adds a menu item to a ContextMenu if it isn't already added
     * @param menu Instance of a ContextMenu to modify
     * @param menuItemId The id of the menu item to add
     * @param menuItemTitleResourceId The resource of the menu item title
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int menuItemTitleResourceId) {
        // The check keeps each id at most once in the menu, so an item is never added twice with
        // the same id.
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTitleResourceId);
        }
    }


	/**
	 * Assign options menu
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated from the resource, and four items are kept as fields so
        // updateGotoCurrentItem and updateDownloadMenuItems can change their visibility without a
        // menu reference. Until this runs, those fields are null and both helpers skip them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to menu items so we can dynamically enable/disable later
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Add the share button
        if (showShareItem) {
            MenuItem shareButton = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareButton.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // showShareItem is false, so this branch runs and removes any share item the inflated
            // resource defines.
            menu.removeItem(R.id.share);
        }

        // Let the base class finish building the menu
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Indicates whether the parent activity can be reached from this activity
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.matchesTemplate(this, "material");
    }


    /**
     * Callback when a menu item in the action bar is selected
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action item selections
	    switch (item.getItemId()) {
	    
	    
	    	// Settings
	        case R.id.preferences:
	        	// When this activity becomes visible again, onStart rereads the play mode, so a
	        	// changed preference takes effect on return.
	        	startActivity(new Intent(this, PodcastPreferences.class));
	        	return true;


            // Stop
            case R.id.stop:
                // Same rule as context item 17: the STOP intent is sent only when the service
                // holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;


            // Download
            case R.id.download:
                // Same download path as context item 12: a direct call when the cache is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;


            // Cancel Download
            case R.id.cancel_download:
                // As in the context menu, cancel works only through a bound cache service.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUrl());
                }
                return true;


            // Go to current track
            case R.id.goto_current_track:
                // Jumps the view to the playlist's current index. -1 means no track is current,
                // which is reported by a toast instead of changing the view.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;


            // Go to beginning / rewind
            case R.id.rewind:
                // Identical to context item 18: the service seeks to 0, the stored position of the
                // current item becomes 0, and the bar is reset only for the track the service
                // holds.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) audioCache.setProgress(currentTrack.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;


            // Delete
            case R.id.delete:
                // Same delete path as context item 19: the bound cache, or a DELETE intent.
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;


            default:
	            return super.onOptionsItemSelected(item);
	    }
	}


    /**
     * Update menu items before they are displayed
     * @param menu The menu to update
     * @return True if the menu has been successfully prepared
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go to current track arrow
        if (gotoTrackItem != null) {
            // The go-to arrow is shown only when the service holds the same playlist, some track
            // is current, and it differs from the shown one. For example, viewing track 2 while
            // track 4 is current shows it, and viewing track 4 hides it.
            if (playlist != null && audioService != null) {
                boolean correctPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentPlaylistTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(correctPlaylist && currentPlaylistTrack != -1 && currentPlaylistTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }


        // Download, Cancel Download, and Delete Options
        if (downloadsEnabled && audioCache != null && playlist != null) {

            // Url of the current file
            String localFileUrl = getCurrentFileUrl();

            // Remote item which isn't cached
            AudioItem remoteItem = playlist.getItem(trackIndex);
            // A track counts as remote here only when its item is remote and its url is not cached
            // yet.
            boolean isRemoteTrack = remoteItem != null && remoteItem.isRemote() && !audioCache.isCached(localFileUrl);


            // Download
            if (downloadItem != null) {
                // Download is shown for an uncached remote track whose cache status allows a new
                // download, as decided by canDownload.
                downloadItem.setVisible(isRemoteTrack && canDownload(localFileUrl));
            }


            // Cancel Download
            if (cancelDownloadItem != null) {
                // Cancel Download is shown while the uncached remote track is queued or
                // downloading.
                cancelDownloadItem.setVisible(isRemoteTrack && isQueuedOrDownloading(localFileUrl));
            }


            // Delete
            if (deleteItem != null) {
                deleteItem.setVisible(isRemoteTrack && audioCache.isCached(getCurrentFileUrl()));
            }

        } else {
            // downloadsEnabled is a constant false, so this branch runs every time the menu is
            // prepared and hides all three download-related items.
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        // The base class finishes preparing the menu after the visibility changes above.
        return super.onPrepareOptionsMenu(menu);
    }


	@Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The index is stored under "Track", the key onCreate reads back after recreation.
        bundle.putInt("Track", trackIndex);
    }


    /**
     * Called when the activity is about to become visible
     */
	@Override
	protected void onStart() {
		super.onStart();

        // Retrieve the active playlist from the playlist manager
        if (playlist == null) {
            // The playlist is fetched from the manager only when none is held. A playlist adopted
            // in onServiceConnected or onNewIntent is therefore kept across stop and start.
            playlist = Podcast23951_PlaylistManager.getCurrentPlaylist();
        }

        // Display the current track
        if (playlist != null) {
            // A restored or previously shown trackIndex takes priority over the intent's
            // TRACK_INDEX. The intent index is used only when no track has been shown yet, and -1
            // there shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Get the last selected playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the Audio Service
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before bindService so that a repeated onStart does not issue a
			// second bind. PLAYER_TYPE 2 is the same value written into every play intent here and
			// checked through getPlayerType() in onServiceConnected before the service's playlist
			// is adopted.
			serviceBindRequested = true;
			Intent intent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Bind to the Audio Cache Service
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The connection arrives in cacheConnection, which selects this podcast's cache file
            // before the cache status is queried.
            cacheServiceBinding = true;
            bindService(new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Set up the broadcast receiver
		if (audioReceiver == null) {
		    // This receiver gets playback state, now-playing text, position, track and error
		    // broadcasts. Because receivers are registered here and removed in onStop, the views
		    // are only updated while the activity is visible.
		    IntentFilter filter = new IntentFilter("cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED");
		    filter.addAction("cloud.lornevia.quranalzainahmed.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("cloud.lornevia.quranalzainahmed.broadcast.POSITION_CHANGED");
		    filter.addAction("cloud.lornevia.quranalzainahmed.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.lornevia.quranalzainahmed.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
		}

        // Set up the broadcast receiver
        if (downloaderReceiver == null) {
            // This receiver gets download progress, cancel and error broadcasts from the file
            // downloader, and reacts only to those about the shown track's url.
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerReceiver(downloaderReceiver, filter);
        }


        // Set up the broadcast receiver
        if (cacheReceiver == null) {
            // This receiver gets cache broadcasts about finished downloads, files already cached,
            // deletions, cancellations, errors and status changes.
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }


        // Set up the seek bar
		updateSeekBar();
	}


    /**
     * Called when the activity is no longer visible
     */
	@Override
	protected void onStop() {
		super.onStop();
        
        // Save the current cache file
        if (audioCache != null) {
            // The cache is saved before unbinding because audioCache is set to null afterwards.
            // Without a bound cache, the save is requested through a SAVE_CACHE intent. Both paths
            // use the same file name that cacheConnection selects.
            audioCache.saveCache("Podcast23951_cache.dat");
        } else {
            Intent intent = new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", "Podcast23951_cache.dat");
            startService(intent);
        }
		
		// Unbind from audio service
		if (serviceBound || serviceBindRequested) {
			// Unbinding clears both flags so the next onStart binds again; a binding not yet
			// connected, or whose service disconnected, is released too. Setting audioService to
			// null makes callbacks that are already posted see no service.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		
		// Unbind from audio cache service
		if (cacheServiceBound || cacheServiceBinding) {
			// The cache connection is released the same way, and both of its flags are reset in
			// one assignment.
			unbindService(cacheConnection);
			cacheServiceBound = cacheServiceBinding = false;
			audioCache = null;
		}


        // Unregister the broadcast receivers
		if (audioReceiver != null) {
            // Unregistering pairs with the registration in onStart. Each field is set to null so
            // the next onStart registers a fresh receiver.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Only these two cached views are dropped. getSeekBar, setStatusText and updateSeekBar
        // look them up again on next use, while the time text views stay cached.
        statusText = null;
        seekBar = null;
	}


    /**
     * Called when the activity is no longer in use
     */
    @Override
    protected void onDestroy() {
        // This only delegates. Services and receivers are released in onStop, not here.
        super.onDestroy();
    }


    /**
     * Called after onCreate and onStart after activity is restored
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Called when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Called when the activity is brought back into focus
     */
	@Override
	protected void onResume() {
        super.onResume();
	}


    /**
     * Called when a new intent is delivered to this activity
     */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Storing the new intent makes later getIntent() calls, such as the one in onStart,
			// see it.
			setIntent(intent);
            // The playlist is replaced only when the manager returns one, so a null result keeps
            // the current list. A TRACK_INDEX of -1 or a missing extra keeps the current track on
            // screen.
            Playlist newPlaylist = Podcast23951_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
            	playlist = newPlaylist;
            }
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) showTrack(index);
		}
	}

	
	/**
	 * Display info about the specified track
	 * @param index Index of the track to show
	 */
	private void showTrack(int index) {
        // Without a playlist nothing changes. The UI is filled only for an index that has an item.
        if (playlist != null) {

            // Get the audio item at the specified index
            AudioItem track = playlist.getItem(index);
            // An index with no item leaves trackIndex and all views unchanged.
            if (track != null) {

                // Update track index to our current index
                trackIndex = index;

                // Get the track details
                String audioTitle = track.title;
                String audioDescription = track.description;
                String audioDate = "";
                String audioArtist = "";

                // Try to parse the date then display it in relative format
                if (track.date != null && track.date.length() > 0) {
                    // When DateParser cannot parse the string, the raw date text is shown instead.
                    // A parsed date is shown relative to now with minute resolution and
                    // abbreviated units and months, using the platform DateUtils.
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null) {
                        audioDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        audioDate = track.date;
                    }
                }

                // Populate the user interface for the selected track
                TextView txtTitle = (TextView)findViewById(R.id.title_text);
                if (txtTitle != null) txtTitle.setText(audioTitle);


                // Set the playlist position
                TextView txtPlaylistPosition = (TextView)findViewById(R.id.track_text);
                // The position text is one-based: index 0 in a playlist of 12 passes 1 and 12 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String positionDescription = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (txtPlaylistPosition != null) {
                        txtPlaylistPosition.setText(positionDescription);
                        txtPlaylistPosition.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtPlaylistPosition != null) txtPlaylistPosition.setVisibility(View.GONE);
                }


                // Set the date
                TextView txtDate = (TextView)findViewById(R.id.date_text);
                // An empty date hides the date view instead of showing a blank line.
                if (audioDate == null || audioDate.length() == 0) {
                    if (txtDate != null) txtDate.setVisibility(View.GONE);
                } else {
                    if (txtDate != null) {
                        txtDate.setText(audioDate);
                        txtDate.setVisibility(View.VISIBLE);
                    }
                }


                // Set the description
                TextView txtDescription = (TextView)findViewById(R.id.description_text);
                if (txtDescription != null) {
                    // A null description shows the no_description string, while an empty
                    // description is shown as empty text.
                    if (audioDescription != null) {
                        txtDescription.setText(audioDescription);
                    } else {
                        txtDescription.setText(getString(R.string.no_description));
                    }
                }

                // Set the artist
                TextView txtArtistHeader = (TextView)findViewById(R.id.artist_heading);
                View txtArtistLine = findViewById(R.id.artist_line);
                TextView txtArtist = (TextView)findViewById(R.id.artist_text);
                // audioArtist is never assigned anything but the empty string in this method, so
                // this test is false and the artist heading, line and text are always hidden.
                if (audioArtist.length() > 0) {
                    if (txtArtistHeader != null) txtArtistHeader.setVisibility(View.VISIBLE);
                    if (txtArtistLine != null) txtArtistLine.setVisibility(View.VISIBLE);
                    if (txtArtist != null) {
                        txtArtist.setText(audioArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtArtistHeader != null) txtArtistHeader.setVisibility(View.GONE);
                    if (txtArtistLine != null) txtArtistLine.setVisibility(View.GONE);
                    if (txtArtist != null) txtArtist.setVisibility(View.GONE);
                }


                // Show the playback status
                refreshStatus(track.url);


                // Restore the previous progress if available
                restoreProgress(track.url);


                // Set the total time
                if (track.duration > 0) {
                    // The duration is treated as seconds here, while the seek bar works in
                    // milliseconds, so the maximum is duration*1000. A 90-second track gives a
                    // maximum of 90000. A duration of 0 or less leaves the previous total text and
                    // maximum in place.
                    setTotalTimeText(FormatUtils.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration*1000);
                    }
                }


                // Update the UI to reflect current playback status
                updateGotoCurrentItem();
                // These refreshes run after trackIndex changes because the go-to arrow and the
                // download items depend on which track is shown.
                updateDownloadMenuItems();


                // Show the current playback status
                if (audioService != null) {

                    // The buttons get the service's overall playing flag here, and the state below
                    // chooses the status text and timers.
                    updatePlaybackButtons(audioService.isPlaying());

                    // This state handling matches the STATE_CHANGED receiver. Playing restarts
                    // seek bar polling and stops the blink. Paused starts blinking the time.
                    // Stopped resets the bar to 0:00. Preparing shows a buffering message for a
                    // remote uncached track. For Playing and Stopped, the cache status replaces
                    // the default text whenever it is not NONE.
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopProgressTimer();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startProgressTimer();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopProgressTimer();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopProgressTimer();

                        // Show the buffering message
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                if (currentTrack.isRemote()) {

                                    // Ask the cache if we are playing this file from the cache item
                                    boolean isPlayingFromCache = false;
                                    // A remote file found in the cache plays from local storage,
                                    // so no buffering message is shown for it.
                                    if (audioCache != null) {
                                        isPlayingFromCache = audioCache.isCached(currentTrack.url);
                                    }

                                    if (!isPlayingFromCache) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                }

                // The analytics category is built from the activity title at activityPosition,
                // found in onCreate.
                AnalyticsTracker.trackEvent("Podcast (" + ContentUtils.getActivityTitle(this, activityPosition) + ")", "Show Track", audioTitle);
            }
        }

	}


    /**
     * Starts or resumes playback
     */
    private void startPlayback(PlayMode playbackMode) {

        // Make sure we have a playlist and a valid track index before attempting to play
        if (playlist == null) return;
        // Playback needs a playlist and a valid trackIndex. Otherwise the method returns before
        // the service or any intent is touched.
        if (!playlist.isValidIndex(trackIndex)) return;


        // Set the active playlist in the audio service
        if (audioService != null) {
            // The service gets this playlist and player type before the play intent, so the
            // TRACK_INDEX in the intent refers to this playlist's indexes; with caching on it plays
            // a downloaded copy from the cache.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaybackRequested(true);
            audioService.setCacheEnabled(true);
        }


        // Determine the correct action based on playlist and track index
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {


            // Local and asset files always play directly. The seek bar position is sent as SEEK_TO
            // and stored in the cache. For example, a bar at 45000 asks the service to start 45
            // seconds in.
            if (audioItem.isLocal() || audioItem.isAsset()) {

                // Local Audio
                Intent intent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.SEEK_TO", seekTo);
                if (audioCache != null) audioCache.setProgress(audioItem.url, seekTo);
                // The status text is set before the service answers. The next STATE_CHANGED
                // broadcast for this track replaces it.
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBindService(intent);

            } else if (!audioItem.isStream() && audioItem.isRemote()) {


                // Remote non-stream files need the cache service to decide between cache, stream
                // and download. Without it, only an error toast is shown.
                if (audioCache != null) {

                    // A cached file is played from the cache. The status reads STREAMING if the
                    // service is already streaming this same file, and PLAYING otherwise.
                    if (audioCache.isCached(audioItem.url)) {

                        // Asked to play a file we already have, play the cache file
                        Intent intent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.SEEK_TO", seekTo);
                        audioCache.setProgress(audioItem.url, seekTo);
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                            setStatusText(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                        }
                        startAndBindService(intent);

                    } else if (playbackMode == PlayMode.STREAM) {

                        // Asked to play a file we don't have yet
                        Intent intent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // An uncached file in STREAM mode is played straight from its url with the
                        // same TRACK_INDEX, PLAYER_TYPE and SEEK_TO extras as the other play
                        // paths.
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.SEEK_TO", seekTo);
                        audioCache.setProgress(audioItem.url, seekTo);

                        // PLAYING is shown if the service is already playing this file from local
                        // storage, and STREAMING otherwise.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) {
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                        } else {
                            setStatusText(CacheItem.CacheStatus.STREAMING);
                        }

                        startAndBindService(intent);

                    } else if (canDownload(audioItem.url)) {

                        // Asked to download
                        String fileUrl = audioItem.url;
                        // The download path skips an empty url and requires external storage. The
                        // seek position is stored first so it is in the cache when the download
                        // finishes. download is called with autoplay true, and a false return is
                        // reported by a toast.
                        if (fileUrl != null && fileUrl.length() > 0) {
                            if (NetworkUtil.isExternalStorageAvailable()) {
                                audioCache.setProgress(audioItem.url, getSeekPosition());
                                boolean downloadStarted = audioCache.download(fileUrl, false, true);
                                if (!downloadStarted) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }

            }

        }

    }


    /**
     * Pauses playback if the current track is being played
     */
    private void pausePlayback() {
        // The cache status is set to PAUSED before the PAUSE intent is sent, so the cache already
        // reports PAUSED while the service handles the request.
        if (isCurrentTrackPlaying()) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }


    /**
     * Determines if a file is queued or being downloaded to the cache
     * @param fileUrl File url for the media we want to check in the cache
     * @return a value indicating if the specified file is queued or being downloaded
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        // This returns false whenever the cache service is not bound, so the download items and
        // context entries that depend on it stay hidden.
        boolean queuedOrDownloading = false;
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                queuedOrDownloading = true;
            }
        }
        return queuedOrDownloading;
    }


    /**
     * Determines if a file can be downloaded to the cache
     * @param fileUrl File url for the media we want to check in the cache
     * @return a value indicating if the specified file can be downloaded
     */
    private boolean canDownload(String fileUrl) {
        // Without a bound cache, nothing can be downloaded. Otherwise a download is allowed unless
        // the file is queued, downloading, downloaded or playing. For example, NONE, CANCELLED,
        // ERROR or PAUSED all allow one.
        boolean canDownload = false;
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return canDownload;
    }


    /**
     * Resolve the cache status for a file
     * @param fileUrl The file we want to check the status for
     * @param defaultStatus The default status to use if the audio cache isn't initialized or the status is NONE
     * @return the status of the cached file or the default status if unknown
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus defaultStatus) {
        // For example, with no bound cache the default is returned. A cache status of DOWNLOADED
        // is returned as it is. A status of NONE is replaced by the default, such as PLAYING or
        // STOPPED.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCache != null) {
            status = audioCache.getStatus(fileUrl);
        }
        if (status == CacheItem.CacheStatus.NONE) status = defaultStatus;
        return status;
    }


    /**
     * Resets the progress
     */
    private void resetProgress() {
        // The seek bar is looked up again if onStop dropped it. The time text is set to 0:00 even
        // when no seek bar is found.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }


    /**
     * Sets the status text
     */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other status shows its description
			// from CacheItem.CacheStatus.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}


    /**
     * Sets an arbitrary string to the status text
     */
	private void setStatusMessage(String status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		// This shows free text, such as the buffering or error message. It stays until the next
		// setStatusText or setStatusMessage call replaces it.
		if (statusText != null) statusText.setText(status);
	}

	
	/**
	 * Starts the audio service and binds if there isn't already a bound service connection
	 * @param intent Intent to start an action on the service, i.e. play, pause, or stop, or restart
	 */
	private void startAndBindService(Intent intent) {
		// The intent first goes to startService so the service gets the action even without a
		// binding. If no binding exists yet, the same intent is used to bind, and
		// onServiceConnected refreshes the seek bar. If one exists, the seek bar is refreshed now.
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	
	/**
	 * Manages the audio service connection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder is cast to LocalBinder and its serviceReference is read. When this yields
	        // null, the connection is ignored and serviceBound stays false.
	        audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
	        if (audioService != null) {
                // The seek bar is refreshed as soon as the service is known, so a track already
                // playing shows its live position and length.
                serviceBound = true;

                // Show the current playback status
                updateSeekBar();


	            if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this activity's
                    // playlist and player type 2.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {

                        // When both hold the same playlist, the service's instance is adopted so
                        // that its current index and state are shared with this activity.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else {
                            // The service is already in use with another playlist

                            if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing ||
                                    servicePlaylist.playerState == AudioService.PlaybackState.Playing ||
                                    servicePlaylist.playerState == AudioService.PlaybackState.Paused) {

                                // do nothing if there is an active playlist
                            } else {
                                // A different playlist in the service is replaced only when its
                                // state is not Preparing, Playing or Paused. A busy service keeps
                                // its own playlist.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The options menu is rebuilt so onPrepareOptionsMenu recalculates the go-to
                    // arrow now that the service is known.
                    supportInvalidateOptionsMenu();


                    // Blink the current time if the current track is paused
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        // The time text starts blinking when the shown track is the current one
                        // and the service has it paused, so a paused track is visible at a glance
                        // on return.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                            startProgressTimer();
                        }
                    }
                } else {

                    // Restore the playlist from the service if it belongs to this activity
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist held, the service's playlist is adopted only if it is
                    // non-empty, its player type is 2, and either its detailActivityClassName equals
                    // this class name or this class name contains its activityTag. The playlist's
                    // current index is then shown.
                    if (servicePlaylist != null) {
                        if (servicePlaylist.size() > 0) {

                            if (audioService.getPlayerType() == 2) {
                                String activityName = Podcast23951_Episode.this.getClass().getName();
                                if (activityName.equals(servicePlaylist.detailActivityClassName) || activityName.contains(servicePlaylist.activityTag)) {
                                    playlist = servicePlaylist;
                                    showTrack(playlist.getCurrentIndex());
                                }
                            }

                        }
                    }

                }
	        }
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // Only the bound flag and the service reference are cleared when the connection is
	        // lost.
	        serviceBound = false;
	        audioService = null;
	    }

	};


    /**
     * Manages the audio cache connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference comes from the LocalBinder in the same way as the audio
            // service reference.
            audioCache = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCache != null) {

                // The cache file selected here has the same name that onStop saves, and it is
                // selected before any status or seek position is queried.
                audioCache.selectFile("Podcast23951_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshStatus(currentItem.url);

                        // Restore the previous progress if available
                        if (audioService != null) {
                            // The stored position is restored only when the service is not on this
                            // track of this playlist. For example, if the service plays track 3
                            // and track 3 is shown, updateSeekBar's live position is kept instead.
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
                            boolean servicesMatch = audioService.trackIndex == trackIndex;
                            if (!playlistsMatch || !servicesMatch) {
                                restoreProgress(currentItem.url);
                            }
                        } else {
                            restoreProgress(currentItem.url);
                        }

                    }

                    // Update the UI to reflect current playback status
                    updateDownloadMenuItems();
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The reference is cleared, so cache-dependent menus and status updates fall back to
            // their no-cache behavior.
            audioCache = null;
        }

    };


    /**
     * Broadcast receiver to handle messages from the audio service
     */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// The action selects the handler. Broadcasts about other tracks are either ignored or,
			// for state changes, reset the controls.
			final String action = intent.getAction();
			if ("cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED".equals(action)) {
	    		String state = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.STATE");
		        // PLAYER_TYPE defaults to 0 when absent, so such a broadcast never matches the
		        // branch below and resets the controls.
		        int playerType = intent.getIntExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 0);
		        AudioItem item = intent.getParcelableExtra("cloud.lornevia.quranalzainahmed.extra.CURRENT_ITEM");

                // The following branch will be true when the track state changes for the current track
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {

                    // The following will update the play and pause buttons
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // The state applies only when the player type is 2, the playlist's current
                    // index equals the shown trackIndex, and the broadcast item is the playlist's
                    // current item. For example, a broadcast about track 4 while viewing track 2
                    // takes the else branch.
                    updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopProgressTimer();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startProgressTimer();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopProgressTimer();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopProgressTimer();

                        // Show the buffering message
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                if (currentTrack.isRemote()) {

                                    // Ask the cache if we are playing this file from the cache item
                                    boolean isPlayingFromCache = false;
                                    if (audioCache != null) {
                                        isPlayingFromCache = audioCache.isCached(currentTrack.url);
                                    }

                                    if (!isPlayingFromCache) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }


                    // If we just started playing then update the go to current track menu item
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Starting playback may change the playlist's current index, so the go-to
                        // arrow is checked again.
                        updateGotoCurrentItem();
                    }


                } else {
                    // Otherwise reset the play/pause buttons and seekbar
                    resetProgress();
                    // Any state broadcast for another track or player resets the bar to 0:00,
                    // shows the play button and stops the blink.
                    updatePlaybackButtons(false);
                    stopProgressTimer();
                }



	        } else if ("cloud.lornevia.quranalzainahmed.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILE");
                // Only positions for the shown track's file are applied. The position is in
                // milliseconds and defaults to 0. It is also stored in the cache so a later visit
                // restores it.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("cloud.lornevia.quranalzainahmed.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCache != null) audioCache.setProgress(fromUri, seekPosition);
                }


	        } else if ("cloud.lornevia.quranalzainahmed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
	        } else if ("cloud.lornevia.quranalzainahmed.broadcast.TRACK_CHANGED".equals(action)) {

                // This only applies to playlists

                int index = intent.getIntExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", -1);
                // The view follows the service to its new track unless that track is already
                // shown.
                if (index != trackIndex) showTrack(index);

	        } else if ("cloud.lornevia.quranalzainahmed.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) setStatusText(CacheItem.CacheStatus.ERROR);
            }

	    }
	}


    /**
     * Broadcast receiver to handle messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Inventory loaded
            if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("Podcast23951_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }


            // File Downloading
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateDownloadMenuItems();
                }


            // File Downloaded
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled alike for the shown file: the
                // progress bar is hidden and the download menu items are refreshed.
                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();

                    // AUTOPLAY defaults to false. With autoplay, the cache status becomes PLAYING,
                    // using the service's current position when the service is bound and -1 to
                    // mean no position otherwise. A PLAY intent for the shown track then starts;
                    // no SEEK_TO extra is added on this path.
                    boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent playIntent = new Intent("cloud.lornevia.quranalzainahmed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (audioCache != null && playlist != null) {
                            int seekPos = -1;
                            if (audioService != null) {
                                seekPos = audioService.getCurrentPosition();
                            }
                            if (seekPos != -1) {
                                audioCache.setStatus(fromUri, seekPos, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.PLAYER_TYPE", 2);
                        startAndBindService(playIntent);
                    } else {
                        // Without autoplay, the file is recorded as DOWNLOADED, using the same
                        // rule for the position.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCache != null && playlist != null) {
                            int seekPos = -1;
                            if (audioService != null) {
                                seekPos = audioService.getCurrentPosition();
                            }
                            if (seekPos != -1) {
                                audioCache.setStatus(fromUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }


            // File Deleted
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // The deleted message is shown at once. After 4500 ms the delayed task
                    // replaces it with the service's playing or paused state, or else with the
                    // cache status, and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The delayed task reads audioService and audioCache when
                                        // it fires. After onStop both are null, so only
                                        // updateDownloadMenuItems runs, and with no cache it hides
                                        // the download items.
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                setStatusText(CacheItem.CacheStatus.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                setStatusText(CacheItem.CacheStatus.PAUSED);
                                            } else if (audioCache != null) {
                                                setStatusText(audioCache.getStatus(getCurrentFileUrl()));
                                            }
                                        } else if (audioCache != null) {
                                            setStatusText(audioCache.getStatus(getCurrentFileUrl()));
                                        }
                                        updateDownloadMenuItems();
                                    }
                                }, 4500);
                    }

                    // The toast appears alongside the temporary status message, only for the shown
                    // track's file.
                    Toast.makeText(Podcast23951_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }


            // Download Cancelled
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

                    // A cancelled download of the shown file shows CANCELLED and refreshes the
                    // menu so Cancel Download disappears.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();

                }


            // Error
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

                    // A non-empty message is shown through the error_message format. A missing or
                    // empty one falls back to the generic ERROR status text.
                    String message = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();

                }


            // Status Change
            } else if ("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                String fileUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {

                    String status = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra carries an enum constant name, which is turned back
                        // into a CacheStatus by valueOf.
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(newStatus);
                        updateDownloadMenuItems();
                    }
                }

            }

        }
    }


    /**
     * Broadcast receiver to handle progress, cancel and error messages from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("cloud.lornevia.quranalzainahmed.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("cloud.lornevia.quranalzainahmed.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress against the total, and both byte
                    // counts go through FormatUtils.toKilobytes before reaching the int-based
                    // ProgressBar. The bar stays visible while progress is below the maximum and
                    // hides once they meet. A total of 0 means the size is unknown, so only the
                    // bytes received so far are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = FormatUtils.toKilobytes(progressBytes);
                        int max = FormatUtils.toKilobytes(totalBytes);
                        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are refreshed on every progress event. updateDownloadMenuItems
                    // only rebuilds the menu when a visibility actually changes.
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A cancel from the downloader shows CANCELLED and hides the progress bar. The
                    // menu items are then refreshed.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            } else if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Errors follow the same message rule as the cache receiver, and
                        // additionally hide the progress bar.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            }

        }
    }


	/**
	 * Manages the seek bar which synchronizes playback position and other controls with playback state
	 */
	private void updateSeekBar() {
		// The seek bar is always looked up again here. Without a bound service, nothing else
		// happens, and no change listener is attached.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

            boolean correctPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            // The live position applies only when the service holds the same playlist and its
            // trackIndex equals the shown one.
            boolean correctTrack = correctPlaylist && audioService.trackIndex == trackIndex;

			// For the track the service holds, the bar maximum is the service duration and the
			// progress is its current position, both in milliseconds. For any other track, the
			// position stored in the cache is shown instead.
			if (audioService.isPrepared() && correctTrack) {
                // Handle case where the track is currently playing
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
				}
				
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTimeText(FormatUtils.formatTime(totalDuration));
				} else {
                    setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// While the service plays, polling starts with a first update after 1000 ms.
					// progressRunnable keeps rescheduling itself until playback stops.
					seekBar.postDelayed(progressRunnable, 1000);
				}

			} else {
                // Handle case when we visit the activity and audio is not playing or it isn't the track we are seeing
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                // For a track the service does not hold, the stored cache position is shown. With
                // no cache or no item, the bar goes to 0 and the time text is left unchanged.
                if (audioCache != null && audioItem != null) {
                    int progress = audioCache.getProgress(audioItem.url);
                    if (progress > 0) {
                        if (seekBar.getMax() < progress) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(FormatUtils.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }


			}
				
            // Create listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		// Only drags by the user act. The service seeks only when it holds the shown track, but
		// the position is stored in the cache either way. Dragging on a track that is not playing
		// therefore sets the SEEK_TO that startPlayback sends later.
		@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
                        boolean correctPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean correctTrack = correctPlaylist && audioService.trackIndex == trackIndex;
                        if (correctTrack) audioService.seekTo(progress);
						setCurrentTimeText(FormatUtils.formatTime(progress));
                        if (audioCache != null) audioCache.setProgress(getCurrentFileUrl(), progress);
					}
				}
		@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

            // The pause button is shown only when the service is playing and holds the shown track
            // of the same playlist.
            updatePlaybackButtons(audioService.isPlaying() && correctPlaylist && audioService.trackIndex == trackIndex);
		}
	}


    /**
     * Shows the total time for the current track
     */
	private void setTotalTimeText(String total) {
		// The total time view is looked up lazily and kept, because onStop does not drop it.
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(total);
	}


    /**
     * Shows the current playback time for the current track with the seekbar
     */
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(time);
	}


    /**
     * Updates the state of the pause and play buttons
     * @param playing determines if a track is currently playing in the service
     */
    private void updatePlaybackButtons(boolean playing) {
	    // The buttons are looked up lazily. The container's click listener matches the visible
	    // button, so tapping anywhere in it toggles between play and pause.
	    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}


    /**
     * Update the cache status
     */
    private void refreshStatus(String fileUrl) {
        // Without a bound cache the status text is left unchanged.
        if (audioCache != null) setStatusText(audioCache.getStatus(fileUrl));
    }


    /**
     * Determines if the file matches the currently displayed track
     * @param fileUrl Url of the media file to be compared
     * @return a value indicating if the specified file matches the current track
     */
    private boolean isCurrentFile(String fileUrl) {
	        // A null or empty url never matches, so broadcasts without a file url are ignored. Any
	        // other url is compared with the shown track's url.
	        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }


    /**
     * Determines if this track is the current track in the audio service
     * @return a value indicating if this track is the current track
     */
	private boolean isCurrentTrackPlaying() {
        // This is true when the service holds this playlist with the shown track index, whether
        // the audio is playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}


    /**
     * Determines if the current playlist is the one loaded in the audio service
     * @return a value indicating if this playlist is active
     */
    private boolean isPlaylistActive() {
        // This is true whenever the service holds this playlist, whichever track of it is loaded.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Restore the progress bar to a previous state if a cache item is available
     * @param fileUrl Url of the media file to check for a seek position
     */
    private void restoreProgress(String fileUrl) {
        // Only a stored position above 0 is applied, so 0 leaves the bar and time text as they
        // are.
        if (audioCache != null) {
            int progress = audioCache.getProgress(fileUrl);
            if (progress > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < progress) seekBar.setMax(progress);
                seekBar.setProgress(progress);
                setCurrentTimeText(FormatUtils.formatTime(progress));
            }
        }
    }


    /**
     * Show or hide the go to current track menu item depending on availability for this track
     */
    private void updateGotoCurrentItem() {
        // The arrow is enabled when the service holds this playlist and its current index differs
        // from the shown track. The menu is rebuilt only when the visibility actually changes.
        if (gotoTrackItem != null) {
            boolean enableItem = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (playlist != null && playlist.getCurrentIndex() != trackIndex) {
                    enableItem = true;
                }
            }
            if (gotoTrackItem.isVisible() != enableItem) {
                gotoTrackItem.setVisible(enableItem);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Show or hide the download menu items depending on availability for this track
     */
    private void updateDownloadMenuItems() {
        // updateNeeded collects whether any visibility changed, so the menu is rebuilt at most
        // once per call and not at all when nothing changed.
        boolean updateNeeded = false;

        if (audioCache != null && playlist != null) {

            String fileUrl = getCurrentFileUrl();
            AudioItem remoteItem = playlist.getItem(trackIndex);
            boolean isRemoteTrack = remoteItem != null && remoteItem.isRemote() && !audioCache.isCached(fileUrl);


            // Download Local Menu Item
            if (downloadItem != null) {
                boolean showDownloadMenuItem = isRemoteTrack && canDownload(fileUrl);
                if (downloadItem.isVisible() != showDownloadMenuItem) {
                    downloadItem.setVisible(showDownloadMenuItem);
                    updateNeeded = true;
                }
            }


            // Cancel Download Menu Item
            if (cancelDownloadItem != null) {
                boolean showCancelDownloadMenuItem = false;
                if (isRemoteTrack && audioCache != null) {
                    CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
                    // Here Cancel Download is visible only while the cache status is exactly
                    // DOWNLOADING.
                    showCancelDownloadMenuItem = status == CacheItem.CacheStatus.DOWNLOADING;
                }
                if (cancelDownloadItem.isVisible() != showCancelDownloadMenuItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadMenuItem);
                    updateNeeded = true;
                }
            }


            // Delete Download Menu Item
            if (deleteItem != null) {
                boolean showDeleteMenuItem = isRemoteTrack && audioCache.isCached(getCurrentFileUrl());
                if (deleteItem.isVisible() != showDeleteMenuItem) {
                    deleteItem.setVisible(showDeleteMenuItem);
                    updateNeeded = true;
                }
            }


        } else {

            // Without a cache or a playlist, every visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                updateNeeded = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                updateNeeded = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                updateNeeded = true;
                deleteItem.setVisible(false);
            }

        }


        if (updateNeeded) {
            supportInvalidateOptionsMenu();
        }

    }


    /**
     * Task that blinks the current time text while playback is paused
     */
	private boolean blinkVisible;
	/**
	 * The task's runnable flips the current time text between visible and invisible on each run.
	 * If that view was never looked up, the flag is not toggled.
	 */
	private BlinkTask blinkTask = new BlinkTask(
		new Runnable() {
			@Override
			public void run() {
                if (currentTimeText != null) {
                    if (blinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
			}
		}
	);
	

    /**
     * Start blinking the current time text
     */
	private void startProgressTimer() {
		// The running flag keeps a second start from posting the task again. The first toggle
		// happens after the task's interval.
		if (blinkTask != null && !blinkTask.running) {
			blinkTask.handler.postDelayed(blinkTask.task, blinkTask.interval);
			blinkTask.running = true;
		}
	}
	
	
    /**
     * Stop blinking the current time text and show it again
     */
	private void stopProgressTimer() {
		// Stopping removes the pending toggle and makes the time visible again. It only takes
		// effect once the current time view has been looked up.
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.handler.removeCallbacks(blinkTask.task);
			blinkTask.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Task to update the seek bar
	 */
    private Runnable progressRunnable = new Runnable() {
        // The seek bar is updated while the service is playing or paused. The next update is
        // posted after 1000 ms only while it plays, so pausing ends the chain after one update,
        // and updateSeekBar starts it again.
        @Override
    	public void run() {
	    	
	        // Get the seek bar
	        if (seekBar != null) {
	        	
		    	// Get the audio service
		        if (audioService != null) {

                    // Stop the task if the audio service is not playing or paused
		        	if (audioService.isPlaying() || audioService.isPaused()) {

                        // Determines if this the correct track index using the audio service
                        boolean isCurrentTrackIndex = false;

                        // Positions are applied only when the service holds the same playlist with
                        // the shown trackIndex.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {

                            // Determine if this is the correct track index using the audio service
                            if (audioService != null && audioService.trackIndex == trackIndex) {
                                isCurrentTrackIndex = true;
                            }
                        }

                        // Update the seek bar if this is the correct track
                        if (isCurrentTrackIndex) {

                            // Get the position of the audioService
                            int position = audioService.getCurrentPosition();
                            // A position of 0 or less shows 0:00.
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(FormatUtils.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }


                        // Update the progress bar again in 1 second
		            	if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
		            }
		        	
		        }
	        }
    	}
    };
	

    /**
     * Adapter to handle the 'pause' click
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pausing goes through pausePlayback, which acts only when the service holds the shown
            // track.
            pausePlayback();
        }
    }


    /**
     * Adapter to handle the 'play' click
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The play mode comes from preferences and is read in onStart, so a tap may stream or
            // download an uncached remote track.
            startPlayback(playbackMode);
            AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast23951");
        }
    }


    /**
     * Gets the seek bar control, looking it up if there isn't one already
     * @return Instance of a SeekBar control
     */
    private SeekBar getSeekBar() {
        // The seek bar is looked up when onStop has dropped it or it was never found, and the
        // result is kept for later calls.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }


    /**
     * Gets the seek position of the seek bar
     * @return Current progress of the progress control
     */
    private int getSeekPosition() {
        // Without a seek bar the position is 0, so playback starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }


    /**
     * Gets the url of the currently selected file from the playlist
     * @return the file url of the selected track in the playlist
     */
    private String getCurrentFileUrl() {
        // This returns the empty string when no playlist is held or it has no item at trackIndex;
        // otherwise it returns the url of the item at trackIndex.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.url : "";
    }


    /**
     * Returns the class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        // This reads the same class-name array that onCreate searches for activityPosition.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Detail activities should return true for this method
     * @return A value indicating if this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    /**
     * Indicates that this activity uses the toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Indicates whether this activity handles a custom window color
     * @return a value indicating if the custom window color is handled
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Activity type reported to analytics
     * @return the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    /**
     * Applies the toolbar swatch colors to the playback controls and header
     * @param swatchColor Background color of the swatch (-1 if none)
     * @param bodyTextColor Text color of the swatch
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch color of -1 means there is no swatch, so the backgrounds are left untouched.
        // The body text color is passed on either way, and a -1 there makes applyToolbarColor
        // resolve the tint from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(bodyTextColor);
    }


    /**
     * Applies the tint color to the playback controls and text, resolving it from the toolbar theme if -1 is passed
     */
    private void applyToolbarColor(int bodyTextSwatchColor) {
        // An explicit color is used as given. For -1, the toolbar_theme attribute is resolved, and
        // its color is turned into a matching text color. If the attribute resolves to 0, the
        // previous tintColor is kept.
        if (bodyTextSwatchColor != -1) {
            tintColor = bodyTextSwatchColor;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
                tintColor = ThemeUtils.getTextColorFor(tintColor);
            }
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colors with the tint. The text views get
        // the same color as their text color.
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.status_text);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.track_text);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.date_text);
        if (text != null) text.setTextColor(tintColor);
    }


    /**
     * Assigns the layout of this activity
     */
    @Override
    protected void setContentView() {
        // audio_episode_main supplies every view id looked up in this class.
        setContentView(R.layout.audio_episode_main);
    }


}

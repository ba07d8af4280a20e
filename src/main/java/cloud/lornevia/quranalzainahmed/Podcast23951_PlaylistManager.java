/*
 * Background IntentService that loads, expands, saves and cancels a shared playlist in response to
 * action intents. Work runs one intent at a time on the service's worker thread, while CANCEL is
 * caught earlier in onStartCommand on the main thread and reaches that work through volatile
 * flags. Each step writes a PlaylistStatus both to a field and to SharedPreferences, so other
 * components can poll it through the static getters, and the outcome is announced by broadcast.
 * The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE act on whatever
 * LOAD, EXPAND or setCurrentPlaylist stored last.
 */
package cloud.lornevia.quranalzainahmed;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Podcast23951_PlaylistManager extends IntentService {
    // actions
    private final static String ACTION_CANCEL =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.CANCEL";
    private final static String ACTION_LOAD =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.action.SAVE";

    // intent extras
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * These extras are read from incoming intents and also placed on the outgoing broadcasts, so
     * senders and receivers share one set of keys.
     */
    final static String EXTRA_FILENAME =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_MAX_AGE_MILLISECS =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.STATUS";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_TITLES_RES_ID =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            "cloud.lornevia.quranalzainahmed.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // broadcasts
    final static String BROADCAST_ERROR =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.ERROR";
    final static String BROADCAST_PLAYLIST_EXPANDED =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_LOADED =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // preferences
    protected static final String PREFERENCES_NAME =
            "cloud.lornevia.quranalzainahmed.Podcast23951.PlaylistManager";
    protected static final String PREF_STATUS = "STATUS";

    // variables
    private volatile boolean cancelled;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.Loader playlistLoader;
    /**
     * In-memory copy of the last status; broadcasts read their EXTRA_STATUS from here rather than
     * from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is visible to callers that
     * never start the service.
     */
    private static Playlist currentPlaylist = null;

    /*****
     * Creation
     *****/

    public Podcast23951_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Podcast23951_PlaylistManager");
    }

    /*****
     * Status
     *****/

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading as well, so a caller waiting for a load also waits out an
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING also reports as saving, because an expansion may end with a save of the
        // result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;

        SharedPreferences pref;
        SharedPreferences.Editor editor;
        if (((pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)) != null) &&
                (editor = pref.edit()) != null) {
            editor.putString(PREF_STATUS, aStatus.name());
            editor.commit();
        }
    }

    /**
     * UNKNOWN is returned when nothing was stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;

        if ((pref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)) != null &&
                pref.contains(PREF_STATUS))
            retVal = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return retVal;
    }

    /*****
     * Loading
     *****/

    private Playlist loadPlaylist(String strFilename, long millisMaxAge) {
        // Returns the playlist only when it is fresh; a cancelled or failed loader, a stale file,
        // a missing file or an I/O error all give null.
        Playlist retVal = null;

        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured against the moment the
                // load began.
                long millisNow = System.currentTimeMillis();

                playlistLoader.load(this, strFilename);

                // On cancel or FAILED no status is set here, so the status stays whatever the
                // caller set, normally LOADING.
                if (!playlistLoader.isCancelled() &&
                        !(playlistLoader.state == Playlist.Loader.State.FAILED)) {
                    long millisAge = millisNow - playlistLoader.timestamp;

                    // A max age of zero or less turns the check off. With the default 86,400,000
                    // ms, a file stamped 2 hours ago (age 7,200,000) is FRESH, one stamped 25
                    // hours ago is STALE, and a timestamp in the future gives a negative age and
                    // also counts as STALE.
                    if (millisMaxAge <= 0 || (millisAge >= 0 && millisAge <= millisMaxAge)) {
                        retVal = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException nfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    /*****
     * Current playlist
     *****/

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /*****
     * Saving
     *****/

    private void savePlaylist(Playlist list, String strFilename) {
        // A null list or a null or empty filename skips the write and drops to the ERROR_SAVING
        // path at the end.
        if (list != null && strFilename != null && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.Loader(list);
            try {
                if (playlistLoader != null) {
                    // The loader is marked RUNNING, but onDestroy leaves the loader alone while
                    // the status is SAVING, so a write in progress is not flagged cancelled.
                    playlistLoader.state = Playlist.Loader.State.RUNNING;

                    DataOutputStream dos = null;
                    try {
                        // openFileOutput in MODE_PRIVATE creates or overwrites the file in the
                        // app's private storage.
                        dos = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(strFilename, MODE_PRIVATE)));
                        playlistLoader.write(dos);
                        playlistLoader.state = Playlist.Loader.State.FINISHED;
                    } catch (IOException ioe) {
                        // The loader is marked FAILED before the exception is rethrown to the
                        // outer catch, which turns it into ERROR_SAVING.
                        playlistLoader.state = Playlist.Loader.State.FAILED;
                        throw ioe;
                    } finally {
                        // Flush and close run even after a failed write, and close still runs if
                        // flush throws; any exception from either also lands in the outer catch.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, strFilename);
                    sendBroadcast(intent);
                }
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for invalid arguments or an I/O failure; the filename passed here may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(strFilename, null);
    }

    /*****
     * Context lifecycle
     *****/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is under way, while a pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.state == Playlist.Loader.State.PENDING ||
                            playlistLoader.state == Playlist.Loader.State.RUNNING))
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING ||
                        playlistExpander.state == Playlist.Expander.State.RUNNING))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The order inside each branch matters: the status is set first, then the work runs, then
        // currentPlaylist is updated, and only then is the broadcast sent.
        if (intent != null) {
            String strAction = intent.getAction();

            if (ACTION_LOAD.equals(strAction)) {
                setStatus(PlaylistStatus.LOADING);
                String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist stays fresh for 24 hours: 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                long millisMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                Playlist newlyLoadedList = null;

                if (strFilename != null && !"".equals(strFilename)) {
                    newlyLoadedList = loadPlaylist(strFilename, millisMaxAge);

                    // A cancel wins over a result, so a list that finished loading just as CANCEL
                    // arrived is still reported as an error.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else if (newlyLoadedList != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist already sees the new list.
                        currentPlaylist = newlyLoadedList;
                        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                }
            } else if (ACTION_EXPAND.equals(strAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist a previous LOAD or EXPAND left behind; with
                // none, it fails with ERROR_EXPANDING and an error broadcast that has no filename
                // or id.
                Playlist listToExpand = currentPlaylist;
                Playlist newlyLoadedList = null;

                if (listToExpand != null) {
                    String strPlaylistID = listToExpand.id;
                    // Each id defaults to 0 when absent; the four ids are later read as
                    // string-array resources.
                    int fileIDs = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIDs = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIDs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIDs = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, so with
                    // the flag set the save still runs and then reports ERROR_SAVING.
                    boolean blnSaveAfterExpanding = (!"".equals(strFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before the expander was made is reported below.
                    if (!cancelled && listToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the template's id and source and copies its
                            // title, author, description and image, so the expanded list keeps the
                            // original identity while gaining the tracks from the four resource
                            // arrays.
                            playlistExpander = new Playlist.Expander(listToExpand.id,
                                    listToExpand.source);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(fileIDs);
                                String[] titles = res.getStringArray(titleIDs);
                                String[] descriptions = res.getStringArray(descriptionIDs);
                                String[] trackTypes = res.getStringArray(trackTypeIDs);

                                playlistExpander.title = listToExpand.title;
                                playlistExpander.author = listToExpand.author;
                                playlistExpander.description = listToExpand.description;
                                playlistExpander.imageUrl = listToExpand.imageUrl;
                                playlistExpander.template = listToExpand;
                                newlyLoadedList = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel before the expander was built leaves newlyLoadedList null, and this
                    // check reports it as cancelled instead of as a plain expansion error.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strPlaylistID);
                    } else if (newlyLoadedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the template as the current playlist, so a
                        // later EXPAND starts from the already expanded list.
                        currentPlaylist = newlyLoadedList;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedList.id);
                        sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion first and of the SAVED or error broadcast afterwards.
                        if (blnSaveAfterExpanding)
                            savePlaylist(newlyLoadedList, strFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(strAction)) {
                // SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
                // reports an error if that playlist is null.
                setStatus(PlaylistStatus.SAVING);
                String strFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, strFilename);
            } else if (ACTION_CANCEL.equals(strAction))
                ; // cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL
     * can flag work that onHandleIntent is already doing. The intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing. cancelled is never reset, so any later
     * LOAD or EXPAND handled by this same instance is reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*****
     * Misc
     *****/

    private void broadcastError(String strFilename, String strPlaylistID) {
        // The status is always attached; the filename and playlist id are added only when they are
        // known.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (strFilename != null)
            intent.putExtra(EXTRA_FILENAME, strFilename);
        if (strPlaylistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistID);
        sendBroadcast(intent);
    }
}

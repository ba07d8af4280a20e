package cloud.lornevia.quranalzainahmed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Plays the tracks of one Playlist through a MediaPlayer. Screens bind to it to read its state and
 * to hand it their playlist (setPlaylist), and send it start commands (the get...Action strings)
 * to play, pause, stop or move through that playlist. It answers with broadcasts: STATE_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. Asset tracks play from the
 * app's assets under the playlist's audio folder, other tracks from their url, or, with caching
 * enabled, from the audio cache's copy once it is downloaded. The playlist's current index and
 * playerState follow the service, and so do the cache entries of the tracks it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "cloud.lornevia.quranalzainahmed.audio.action.";
    private static final String BROADCAST = "cloud.lornevia.quranalzainahmed.broadcast.";
    private static final String EXTRA = "cloud.lornevia.quranalzainahmed.extra.";

    /**
     * Set by the screen that commands the service (2 for the podcast screens) and sent back as
     * PLAYER_TYPE with every state change, so screens can tell their own playback.
     */
    public int playerType;
    /**
     * Index in the playlist of the service's track (loaded or, after NEXT or PREVIOUS while
     * stopped, next to be played); -1 before there was one.
     */
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True once the player has prepared the loaded track, so its position and duration are known.
     */
    private boolean prepared;
    /**
     * True when the loaded track comes over the network rather than from a local file or asset.
     */
    private boolean streaming;
    /**
     * The url of the loaded track, which POSITION_CHANGED names and the cache entries are keyed by.
     */
    private String loadedUrl;
    /**
     * Position (ms) to seek to once the player is prepared; -1 for none.
     */
    private int pendingSeek = -1;
    /**
     * Whether the player starts once prepared: PLAY sets it, PAUSE and STOP clear it, so a track
     * paused while it is still preparing stays paused.
     */
    private boolean playbackRequested;
    private boolean cacheEnabled;
    /**
     * The audio cache, bound from onCreate on.
     */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.this.cache = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cache = null;
        }
    };

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Gives the service the playlist that TRACK_INDEX, NEXT and PREVIOUS refer to; the loaded
     * track keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public Playlist.Order getOrder() {
        return this.playlist != null ? this.playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    /**
     * With caching enabled the service plays downloaded copies from the audio cache and keeps the
     * played tracks' cache status and position up to date.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public void setPlaybackRequested(boolean requested) {
        this.playbackRequested = requested;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean isActive() {
        return this.state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isStreaming() {
        return this.player != null && this.streaming;
    }

    public boolean isPlayingLocalFile() {
        return this.player != null && !this.streaming;
    }

    /**
     * The play position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's length in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; before that the position is kept for when it is prepared.
     * POSITION_CHANGED follows once the player has moved.
     */
    public void seekTo(int ms) {
        if (this.prepared) {
            this.player.seekTo(ms);
        } else {
            this.pendingSeek = ms;
        }
    }

    /**
     * The item at trackIndex, or an empty item when there is none.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = this.playlist != null && this.playlist.isValidIndex(this.trackIndex) ? this.playlist.getItem(this.trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * The loaded track's title (track_has_no_title when it has none), or no_track.
     */
    public String getNowPlayingText() {
        if (this.trackIndex == -1 || this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return this.getString(R.string.no_track);
        }
        String title = this.getCurrentItem().title;
        return title != null && title.length() > 0 ? title : this.getString(R.string.track_has_no_title);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.bindService(new Intent("cloud.lornevia.quranalzainahmed.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * PLAY takes TRACK_INDEX (the playlist's current index when absent; -1, no current track,
     * plays the first), PLAYER_TYPE and SEEK_TO (ms; -1 or absent keeps the position); START only
     * wakes the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : -1);
            this.play(index == -1 ? 0 : index, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        } else if (this.getPauseAction().equals(action)) {
            this.pause();
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getNextAction().equals(action)) {
            if (this.playlist != null) {
                this.move(this.playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if (this.getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                this.move(this.playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays track index: the loaded track resumes (seeking first when seekTo is 0 or more), any
     * other is loaded and starts once prepared.
     */
    private void play(int index, int seekTo) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        this.playbackRequested = true;
        AudioItem item = this.playlist.getItem(index);
        if (this.player != null && index == this.trackIndex && item.url != null && item.url.equals(this.loadedUrl)) {
            if (seekTo >= 0) {
                this.seekTo(seekTo);
            }
            if (this.prepared && !this.player.isPlaying()) {
                this.player.start();
                this.setState(PlaybackState.Playing);
            } else if (!this.prepared) {
                this.setState(PlaybackState.Preparing);
            }
        } else {
            this.load(index, seekTo);
        }
    }

    /**
     * Goes to the track NEXT or PREVIOUS made current: a playing track is followed by the new one
     * playing, a paused one by the new one loaded paused; with nothing loaded only the current
     * track changes. Without such a track (past the end) the service stops.
     */
    private void move(int index) {
        if (!this.playlist.isValidIndex(index)) {
            this.stop();
        } else if (this.state == PlaybackState.Stopped) {
            this.trackIndex = index;
            this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            this.setState(PlaybackState.Stopped);
        } else {
            this.load(index, -1);
        }
    }

    private void pause() {
        this.playbackRequested = false;
        if (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing) {
            if (this.prepared) {
                this.player.pause();
            }
            this.setState(PlaybackState.Paused);
            this.broadcastPosition();
        }
    }

    private void stop() {
        this.playbackRequested = false;
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    /**
     * Makes index the current track and prepares it from the assets, the cache or its url; a
     * source the player refuses ends in stop and ERROR.
     */
    private void load(int index, int seekTo) {
        this.releasePlayer();
        boolean changed = index != this.trackIndex;
        this.trackIndex = index;
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getItem(index);
        this.loadedUrl = item.url;
        this.pendingSeek = seekTo;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        if (changed) {
            this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        }
        this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = this.playlist.audioFolder;
                AssetFileDescriptor afd = this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.player.setDataSource(afd);
                } else {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
                this.streaming = false;
            } else if (this.cacheEnabled && this.cache != null && this.cache.isCached(item.url)) {
                this.player.setDataSource(this.cache.getFilePath(item.url));
                this.streaming = false;
            } else {
                this.player.setDataSource(item.url);
                this.streaming = item.isRemote();
            }
            this.setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (Exception e) {
            this.fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Drops the player; the track it held is marked STOPPED in the cache.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
            this.setCacheStatus(this.loadedUrl, -1, CacheItem.CacheStatus.STOPPED);
        }
        this.prepared = false;
    }

    /**
     * Stops, then broadcasts ERROR, so the error text outlasts the Stopped state on the screens.
     */
    private void fail(String detail) {
        this.stop();
        this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.error_message, detail)));
    }

    /**
     * Records the state in the playlist and the cache (Playing as PLAYING or STREAMING, Paused as
     * PAUSED with the position) and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            this.setCacheStatus(this.loadedUrl, -1, this.streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else if (newState == PlaybackState.Paused) {
            this.setCacheStatus(this.loadedUrl, this.getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", this.getCurrentItem());
        this.broadcast(intent);
    }

    /**
     * Sets the url's cache status, with the position too when it is 0 or more; only with caching
     * enabled and the cache bound.
     */
    private void setCacheStatus(String url, int position, CacheItem.CacheStatus status) {
        if (this.cacheEnabled && this.cache != null && url != null) {
            if (position >= 0) {
                this.cache.setStatus(url, position, status);
            } else {
                this.cache.setStatus(url, status);
            }
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", this.loadedUrl);
        intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(this.getCurrentPosition(), 0));
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        if (this.pendingSeek > 0) {
            mp.seekTo(this.pendingSeek);
        }
        this.pendingSeek = -1;
        if (this.playbackRequested) {
            mp.start();
            this.setState(PlaybackState.Playing);
        } else {
            this.setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        this.broadcastPosition();
    }

    /**
     * The finished track will start from its beginning next time; playback moves on by the
     * playlist's order and repeat mode, and stops where the playlist has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.setCacheStatus(this.loadedUrl, 0, CacheItem.CacheStatus.STOPPED);
        int next = this.playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (this.playlist.isValidIndex(next)) {
            this.load(next, -1);
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail(this.getNowPlayingText());
        return true;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.state = PlaybackState.Stopped;
        this.unbindService(this.cacheConnection);
        this.cache = null;
        super.onDestroy();
    }
}

/*
 * Keeps an audio download cache as an Android service: a map of per-file entries (status,
 * progress, path, downloaded flag) that other components read through the CacheStore methods and
 * drive through start intents or direct calls. Downloads, deletions, and saving or loading the map
 * to a named file are handed to other services or an async task. Their results come back as
 * broadcasts to three inner receivers registered in onCreate. Those receivers update the map and
 * re-broadcast under AudioCache action names. Switching cache files runs save-then-load: the
 * loaded map is saved first, and the requested file is loaded only after the saver reports back.
 */
package cloud.lornevia.quranalzainahmed;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    //region Fields

    private CacheStore cache = new AudioCacheMap();
    /**
     * Name of the cache file whose contents the map currently holds. It is empty until the first
     * load completes, and selectFile and onDestroy use it as the file to save back to.
     */
    private String loadedFile = "";
    /**
     * Cache file waiting to be loaded once the save of loadedFile reports back; empty when nothing
     * is waiting.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();
    /**
     * Single bound observer. Status changes reach it after the STATUS_CHANGE broadcast; when it is
     * null, only the broadcast goes out.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. A second saveCache for the same name is ignored, and the saver
     * receiver acts only on results whose name matches. It is null until onCreate registers the
     * saver receiver, and equals treats null as no match.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, used the same way as savingFile: repeat loadCache calls are
     * ignored and loader results for other names are dropped.
     */
    private String loadingFile;

    //endregion

    //region CacheStore

    @Override
    public final CacheItem getItem(String fileName) {
        // Each CacheStore method delegates to the map. Once onDestroy has set the map to null, it
        // returns a neutral fallback instead (empty item, empty string, false, -1 or NONE), and
        // the setters do nothing.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Stored on the service rather than on the map, so it survives the map being replaced by a
     * load; the relay installed on each map calls it.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * @param fileName Name/Uri of the file concerned
     * @param progress download progress
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    @Override
    public final void setStatus(final String fileName, int progress,
                                CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fileName, status);
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) cache.setFilePath(fileName, filePath);
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fileName, downloaded);
    }

    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    /**
     * Checks to see whether the specified file has been downloaded completely.
     *
     * @return True if file is downloaded completely. False otherwise.
     */
    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    /**
     * @return -1 if the progress is unavailable
     */
    @Override
    public final int getProgress(String fileName) {
        return cache != null ? cache.getProgress(fileName) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fileName) {
        return cache != null ? cache.getStatus(fileName) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return cache != null ? cache.getFileName(fileName) : "";
    }

    @Override
    public final String createFilePath(String fileName) {
        return cache != null ? cache.createFilePath(fileName) : "";
    }

    //endregion

    public final boolean download(final String fileName, final boolean overwrite,
                                  final boolean autoplay) {
        // Returns false with no change for a null or empty name, or after onDestroy.
        if (cache == null || fileName == null || fileName.length() == 0) return false;
        // Cache-hit path: taken only when overwrite is false, the entry is marked cached and its
        // file still exists on disk, and it needs no network. A cached entry whose file has gone
        // missing falls through to a fresh download.
        if (!overwrite && cache.isCached(fileName)) {
            final String path = cache.getFilePath(fileName);
            if (new File(path).exists()) {
                cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                //broadcast to notify receiver that file is already in cache
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
                broadcastIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", path);
                broadcastIntent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // With no network nothing is queued, and the entry's status stays as it was.
        if (!NetworkUtil.isAvailable()) return false;
        cache.setStatus(fileName, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory if needed before a path inside it is generated.
        new File(cache.getCachePath()).mkdirs();
        // The generated path is stored on the entry first, so the intent below reads it back from
        // the map and later getFilePath calls return it.
        final String filePath = cache.createFilePath(fileName);
        cache.setFilePath(fileName, filePath);
        Intent intentDownloadFile = new Intent(this, FileDownloader.class);
        intentDownloadFile.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
        intentDownloadFile.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", cache.getFilePath(fileName));
        intentDownloadFile.putExtra("cloud.lornevia.quranalzainahmed.extra.ACCEPT_HEADER", "audio/*");
        intentDownloadFile.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cache-hit shortcut above is skipped.
        intentDownloadFile.putExtra("cloud.lornevia.quranalzainahmed.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intentDownloadFile.putStringArrayListExtra("cloud.lornevia.quranalzainahmed.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intentDownloadFile);
        // True means the request was handed to FileDownloader or served from cache, not that a
        // download succeeded; progress arrives later through FileDownloaderReceiver.
        return true;
    }

    public final void cancelDownload(String fileName) {
        if (cache == null || fileName == null || fileName.length() == 0) return;
        CacheItem.CacheStatus status = cache.getStatus(fileName);
        // Only a DOWNLOADING entry gets a cancel request; QUEUED and every other status return
        // here. The CANCELLED status is set later, when the downloader's broadcast arrives.
        if (status == CacheItem.CacheStatus.QUEUED || status != CacheItem.CacheStatus.DOWNLOADING) return;
        Intent intentCancelDownload = new Intent("cloud.lornevia.quranalzainahmed.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intentCancelDownload.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
        startService(intentCancelDownload);
    }

    public final boolean deleteCachedFile(final String fileName) {
        // Returns false when the name is empty, the network is unavailable, or the entry is not
        // marked cached.
        if (cache == null || fileName == null || fileName.length() == 0 || !NetworkUtil.isAvailable()
                || !cache.isCached(fileName)) {
            return false;
        }
        final String filePath = cache.getFilePath(fileName);
        // An entry with no stored path counts as done: true is returned and nothing changes.
        if (filePath == null || filePath.length() == 0) return true;
        // If the file is already gone, the entry is reset synchronously (downloaded flag cleared,
        // status READY) without a DELETED broadcast.
        if (!new File(filePath).exists()) {
            cache.setDownloaded(fileName, false);
            cache.setStatus(fileName, CacheItem.CacheStatus.READY);
            return true;
        }
        // Deleting an existing file runs on FileDeleteTask. The entry is reset only when the
        // callback reports success. A failed delete leaves the entry marked cached and sends an
        // ERROR broadcast carrying a formatted message and the file name.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean result) {
                if (result) {
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", filePath);
                    sendBroadcast(intent);
                } else {
                    final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    Intent intent = new Intent();
                    intent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE", errorMessage);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILE", fileName);
                    sendBroadcast(intent);
                }
            }
        });
        task.execute(filePath);
        // True here means the delete was started; its outcome is seen only through the DELETED or
        // ERROR broadcast.
        return true;
    }

    //region Broadcasts

    final void broadcastError() {
        // Generic error: FILE is empty and no message is attached, so receivers cannot tie it to
        // an entry.
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fileName, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status travels as the enum constant's name string, which a receiver can turn back with
        // valueOf.
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.STATUS", status.name());
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    //endregion

    //region Service Cache Save and Load

    final void saveCache(String fileName) {
        // Ignores empty names, a destroyed cache, and a repeat request for the file already being
        // saved. Otherwise it marks the save in flight and hands the whole map to AudioCacheSaver
        // in the intent.
        if (fileName == null || fileName.length() == 0 || cache == null
                || fileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", fileName);
        saving = true;
        savingFile = fileName;
        startService(intent);
    }

    final void loadCache(String fileName) {
        // Same guards as saveCache, but no map is sent: AudioCacheLoader returns one in its LOADED
        // broadcast.
        if (fileName == null || fileName.length() == 0 || cache == null
                || fileName.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", fileName);
        loading = true;
        loadingFile = fileName;
        startService(intent);
        // A load for the waiting file clears pendingFile, so the saver receiver will not start it
        // a second time.
        if (fileName.equals(pendingFile)) pendingFile = "";
    }

    public final void selectFile(String fileName) {
        if (fileName.length() <= 0) return;
        // Three cases. If nothing is loaded yet, the file is loaded directly. If it is a different
        // file, it is remembered and the current one saved first: with loadedFile a.dat,
        // selectFile(b.dat) sets pendingFile to b.dat and saves a.dat, and the SAVED, CANCELLED or
        // ERROR result for a.dat then calls loadCache(b.dat). If it is the same file, any waiting
        // file is cleared.
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFile)) {
            // save the current cache first; the pending one is loaded once saving finishes
            pendingFile = fileName;
            // If a save of loadedFile is already in flight, this call is ignored as a repeat, but
            // pendingFile is still set and picked up when that save reports back.
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * Used for both loader and saver cancellations; the name goes in FILENAME rather than FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                // Results for any name other than the load in flight are ignored, so a late
                // broadcast cannot replace the map.
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map replaces the current one outright. Entries held only in the
                    // previous map are no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("cloud.lornevia.quranalzainahmed.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) pendingFile = "";
                    // The relay from onCreate was attached to the old map, so the new one needs
                    // its own to keep sending STATUS_CHANGE broadcasts and reaching the bound
                    // listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName,
                                                          CacheItem.CacheStatus status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    //reset variables
                    loading = false;
                    loadingFile = "";
                }
            } else if ("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // The generic error carries no file name, so its receivers cannot tell that a
                    // load failed.
                    AudioCacheService.this.broadcastError();
                    //reset variables
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                // All three saver outcomes end the same way: the in-flight save is cleared and any
                // waiting file is loaded, so selectFile's switch goes ahead even after a failed or
                // cancelled save.
                if (filename != null && filename.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    //reset variables
                    saving = false;
                    savingFile = "";
                    // pendingFile is cleared here too, covering the case where loadCache returned
                    // early without clearing it, such as when that file is already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    //reset variables
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    //reset variables
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //endregion

    //region Service Overrides
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Translates FileDownloader broadcasts into entry updates and AudioCache broadcasts.
         * Events whose FROM_URI is empty, or is not an entry of the current map, are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                final String path = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH");
                // Status moves from QUEUED to DOWNLOADING here, and that is the only status
                // cancelDownload acts on.
                cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", path);
                sendBroadcast(broadcast);
            }
            if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                final String path = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH");
                cache.setDownloaded(fileName, true);
                cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
                // The AUTOPLAY value set in download comes back from the downloader and is passed
                // on unchanged, or false if it is missing.
                boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", path);
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            } else if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                // Only the status changes; no dedicated AudioCache broadcast is sent for a
                // cancelled download.
                cache.setStatus(fileName, CacheItem.CacheStatus.CANCELLED);
            } else if ("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cache.contains(fileName)) return;
                cache.setStatus(fileName, CacheItem.CacheStatus.ERROR);
                final String errorMessage = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE");
                // Without a message the generic error with an empty FILE extra is sent. Otherwise
                // the message goes out with the file's URI, which the screens read.
                if (errorMessage == null || errorMessage.length() <= 0) broadcastError();
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", fileName);
                    broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE", errorMessage);
                    sendBroadcast(broadcast);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkUtil is set up with this service's context; download and deleteCachedFile query
        // it afterwards.
        NetworkUtil.init(this);
        // The map from the field initializer is kept unless it is null or the shared EMPTY
        // instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The relay sends each status change the map reports as a STATUS_CHANGE broadcast, then
        // passes it to the bound listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName,
                                              CacheItem.CacheStatus status) {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        //__________________REGISTER_FILE_DOWNLOADER__________________//
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only when its field is still null, with one
            // filter listing every action it handles.
            IntentFilter downloaderIntentFilter = new IntentFilter("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        //_______________________________________________________________//
        //__________________REGISTER_AUDIO_CACHE_SAVER__________________//
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                // The saver starts with no save in flight; the loader block below does the same
                // reset for loading.
                saving = false;
                savingFile = "";
            }
        }
        //______________________________________________________________//
        //__________________REGISTER_AUDIO_CACHE_LOADER__________________//
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                loadingFile = "";
            }
        }
        //______________________________________________________________//
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 (API 33) and later, receivers are registered as not exported, so only
        // broadcasts from within the app reach them; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        //__________________UNREGISTER_FILE_DOWNLOADER__________________//
        if (downloaderReceiver != null) {
            // Receivers are unregistered first and their in-flight markers cleared.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        //_______________________________________________________________//
        //__________________UNREGISTER_AUDIO_CACHE_SAVER__________________//
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        //______________________________________________________________//
        //__________________UNREGISTER_AUDIO_CACHE_LOADER__________________//
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        //______________________________________________________________//
        saveCache(loadedFile);
        if (cache != null) {
            // The relay is detached before the map is dropped, so the map no longer calls back
            // into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.START")) {

        } else if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when none is
                // given.
                fileName = "cloud.lornevia.quranalzainahmed_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "cloud.lornevia.quranalzainahmed_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.DOWNLOAD")) {
            final String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.OVERWRITE", false);
            // Missing AUTOPLAY and OVERWRITE extras default to false, and the boolean result of
            // download is not reported back to the sender.
            download(fileName, overwrite, autoplay);
        } else if (action.equals("cloud.lornevia.quranalzainahmed.AudioCache.action.DELETE")) {
            // The result is dropped here as well; the outcome is seen only through the DELETED or
            // ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver the intent.
        return START_NOT_STICKY;
    }
    //endregion

}

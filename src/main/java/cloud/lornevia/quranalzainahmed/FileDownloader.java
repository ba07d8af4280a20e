/*
 * Runs queued file downloads on the IntentService worker thread and reports each one by broadcast:
 * DOWNLOADING when the transfer starts, PROGRESS on each callback, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and calls downloadFile. downloadFile works
 * out the target path, holds a Wi-Fi lock and passes the connection to HttpUtils with a
 * ProgressListener. Cancels arrive on the main thread through onStartCommand or onDestroy. These
 * set the shared volatile flags that the worker and the listener read.
 */
package cloud.lornevia.quranalzainahmed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    ProgressListener progressListener;
    /**
     * Set by the worker for the download in progress. onStartCommand reads it on the main thread
     * to match a CANCEL's URI, so it is volatile.
     */
    private volatile String sourceUrl;
    /**
     * Set by every cancel path. onHandleIntent reads it after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file that was written or already existed. Returns null when spec or filePath is
     * null, or when an IOException occurs, and an IOException also sends ERROR. Only IOException
     * is caught, so the IllegalArgumentException for an unknown file name leaves this method.
     */
    private File downloadFile(String spec, String filePath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (spec != null && filePath != null) {
            File toFile = new File(filePath);
            if (toFile.isDirectory()) {
                // The target is a folder, so the file name comes from the source URL
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                } else {
                    // For example, a folder path and a URL ending in /track.mp3 give
                    // folder/track.mp3.
                    toFile = new File(toFile, filename);
                }
            }
            // With overwrite off, an existing file is returned at once, with no network access and
            // no DOWNLOADING broadcast. onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            } else {
                WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wakelock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wakelock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however many times acquire ran.
                        wakelock.setReferenceCounted(false);
                        try {
                            // If acquire is unsupported, the error is only logged and the download
                            // goes ahead without the lock.
                            wakelock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }
                    String target = toFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", spec);
                    intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", target);
                    sendBroadcast(intent);
                    // Each download gets a fresh listener, kept in the field so onStartCommand and
                    // onDestroy can flag it while the transfer runs.
                    this.progressListener = new ProgressListener(spec);
                    if (spec == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection conn = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                    if (conn != null) {
                        // A null list skips the content-type check. A match disconnects and throws
                        // an IOException, so it is reported as ERROR in the same way as a network
                        // failure.
                        if (unacceptableMimeTypes != null && HttpUtils.hasContentTypeIn(conn, unacceptableMimeTypes)) {
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        } else {
                            HttpUtils.downloadToFile(conn, toFile, this.progressListener);
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(spec, ex.getMessage());
                    return null;
                } finally {
                    // Runs on success, on failure and when an uncaught exception leaves the
                    // method, so the lock is never left held after this method.
                    if (wakelock != null && wakelock.isHeld()) {
                        wakelock.release();
                    }
                }
                return toFile;
            }
        } else {
            return null;
        }
    }

    private void broadcastCancelled(String spec) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", spec);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * The URI sent may be null when onHandleIntent rejects a request that has none.
     */
    private void broadcastError(String sourceUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", sourceUrl);
        intent.putExtra("cloud.lornevia.quranalzainahmed.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so the next progress callback of an
        // ongoing transfer answers that it is cancelled.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach here through the queue, but their work was already done in
        // onStartCommand.
        if ("cloud.lornevia.quranalzainahmed.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Cleared before sourceUrl names this download, so a CANCEL for an earlier one is not
        // taken for this one.
        this.cancelled = false;
        this.sourceUrl = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
        String filePath = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("cloud.lornevia.quranalzainahmed.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.OVERWRITE", true);
        if (this.sourceUrl == null || filePath == null) {
            this.broadcastError(this.sourceUrl, this.getString(R.string.error_invalid_parameters));
            return;
        }
        File file = this.downloadFile(this.sourceUrl, filePath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked after downloadFile returns, so a cancel wins even over a finished transfer.
        // After an IOException, both ERROR and CANCELLED can be sent.
        if (this.cancelled)
            this.broadcastCancelled(this.sourceUrl);
        else if (file != null) {
            // AUTOPLAY is copied from the request into DOWNLOADED and defaults to false.
            boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", false);
            Intent downloaded = new Intent();
            downloaded.setAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", this.sourceUrl);
            downloaded.putExtra("cloud.lornevia.quranalzainahmed.extra.TO_PATH", file.getAbsolutePath());
            downloaded.putExtra("cloud.lornevia.quranalzainahmed.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL is seen while the worker is still inside
        // downloadFile.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("cloud.lornevia.quranalzainahmed.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI");
                    // A CANCEL with no URI stops whatever is running; with a URI it stops only the
                    // matching active download, and an empty URI matches nothing. Queued downloads
                    // go on, and the worker reports CANCELLED once the transfer has stopped.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUrl)) {
                        this.cancelled = true;
                        if (this.progressListener != null)
                            this.progressListener.cancelled = true;
                    }
                }
            }
        }
        // Every intent, including CANCEL, is still queued to onHandleIntent by the superclass,
        // which skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives byte counts through HttpUtils.ProgressCallback and turns them into PROGRESS
     * broadcasts for one source URI.
     */
    private final class ProgressListener implements HttpUtils.ProgressCallback {
        private String sourceUrl;
        private long bytesSent;
        volatile boolean cancelled;
        
        ProgressListener(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        @Override
        public final void addBytes(long length) {
            // Keeps a running sum of the lengths passed in, which is sent as TOTAL_BYTES.
            this.bytesSent += length;
        }

        @Override
        public final boolean onProgress(long count) {
            // Once cancelled, no PROGRESS is sent. The returned flag is the callback's answer and
            // is true after any cancel.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("cloud.lornevia.quranalzainahmed.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.FROM_URI", this.sourceUrl);
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.PROGRESS_BYTES", count);
                intent.putExtra("cloud.lornevia.quranalzainahmed.extra.TOTAL_BYTES", this.bytesSent);
                FileDownloader.this.sendBroadcast(intent);
            }
            return this.cancelled;
        }
    }
}

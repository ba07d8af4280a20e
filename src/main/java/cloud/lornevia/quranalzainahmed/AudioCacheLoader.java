package cloud.lornevia.quranalzainahmed;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into an AudioCacheMap on a worker thread and answers LOADED with
 * the map (AUDIO_CACHE), CANCELLED or ERROR, each with the FILENAME extra. A file that does not
 * exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap();
            if (this.cancelled) {
                broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.CANCELLED");
            } else {
                broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.AUDIO_CACHE", cache);
            }
        } catch (IOException | IllegalArgumentException ex) {
            // IllegalArgumentException: a status name this build does not know
            ex.printStackTrace();
            broadcast.setAction("cloud.lornevia.quranalzainahmed.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped is reported as CANCELLED.
        this.cancelled = true;
        super.onDestroy();
    }
}

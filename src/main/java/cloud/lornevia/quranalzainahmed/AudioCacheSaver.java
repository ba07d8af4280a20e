package cloud.lornevia.quranalzainahmed;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE) to the app's file FILENAME on a worker
 * thread, and answers SAVED, CANCELLED or ERROR with the FILENAME extra. The map goes to a
 * temporary file first, so a save that fails or is stopped keeps the previous file.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("cloud.lornevia.quranalzainahmed.extra.AUDIO_CACHE");
        File file = getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        String result = "ERROR";
        try {
            cache.write(temp);
            if (this.cancelled) {
                temp.delete();
                result = "CANCELLED";
            } else if (temp.renameTo(file)) {
                result = "SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            temp.delete();
        }
        Intent broadcast = new Intent("cloud.lornevia.quranalzainahmed.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.lornevia.quranalzainahmed.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A save still running when the service is stopped is reported as CANCELLED.
        this.cancelled = true;
        super.onDestroy();
    }
}

package cloud.lornevia.quranalzainahmed;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification or alarm sound: copies its audio (from the
 * assets, the audio cache or the web) into the external storage folder for that sound type,
 * registers the copy with the media store and sets it as the default through RingtoneManager.
 * The outcome is broadcast as RINGTONE_SET, or as ERROR with a message.
 */
public class SetRingtoneService extends Service {

    private static final String PREFIX = "cloud.lornevia.quranalzainahmed.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String MESSAGE = PREFIX + "MESSAGE";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * A remote file may already be in the audio cache, which only the bound cache service knows;
     * the copy starts once it has answered. Other tracks are copied at once.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        if (item.isRemote()) {
            this.bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    final AudioCacheService cache = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                    final String cachedPath = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
                    SetRingtoneService.this.unbindService(this);
                    new SetRingtoneTask(item, intent, cachedPath, startId).execute();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        } else {
            new SetRingtoneTask(item, intent, item.isLocal() ? item.url : null, startId).execute();
        }
        return START_NOT_STICKY;
    }

    /**
     * Does the copying and registering off the main thread; its result is null on success or the
     * error message.
     */
    private class SetRingtoneTask extends AsyncTask<Void, Void, String> {
        private final AudioItem item;
        private final String folder;
        private final int type;
        /** The file on the device to copy, or null to read the asset or download the url. */
        private final String localPath;
        private final int startId;

        SetRingtoneTask(final AudioItem item, final Intent intent, final String localPath, final int startId) {
            this.item = item;
            this.folder = intent.getStringExtra(AUDIO_FOLDER);
            this.type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            this.localPath = localPath;
            this.startId = startId;
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                final Uri uri = this.copyAudio();
                RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, this.type, uri);
                return null;
            } catch (final IOException | RuntimeException ex) {
                return ex.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(final String error) {
            final Intent broadcast = new Intent(error == null ? RINGTONE_SET : ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(MESSAGE, error);
            SetRingtoneService.this.sendBroadcast(broadcast);
            SetRingtoneService.this.stopSelf(this.startId);
        }

        /**
         * Enters a file of the audio's name in the media store as a sound of this type, in the
         * folder for that type (e.g. Ringtones for TYPE_RINGTONE), copies the audio into it and
         * returns its content uri.
         */
        private Uri copyAudio() throws IOException {
            final String folderName = this.type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : this.type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            final String name = Uri.parse(this.item.url).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, this.item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, this.type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, this.type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, this.type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store itself places the file, in the folder named.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(folderName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            final ContentResolver resolver = SetRingtoneService.this.getContentResolver();
            // The source is opened first, so an episode that cannot be read leaves no entry.
            try (InputStream in = this.openAudio()) {
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    final byte[] buffer = new byte[16384];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                return uri;
            }
        }

        private InputStream openAudio() throws IOException {
            if (this.item.isAsset()) {
                // Assets lie under the playlist's audio folder, as for the track-info dialog.
                return SetRingtoneService.this.getAssets().open(this.folder != null && !"".equals(this.folder) ? this.folder + "/" + this.item.url : this.item.url);
            } else if (this.localPath != null) {
                return new FileInputStream(this.localPath);
            }
            return HttpUtils.openConnection(this.item.url, "audio/*", null, 15000, 30000).getInputStream();
        }
    }
}

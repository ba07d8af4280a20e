package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting an episode as ringtone, notification or alarm sound from the list screen's context
 * menu (groups 1-3), through the write-settings and storage-permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final byte[] AUDIO = "RIFF-remote-audio".getBytes();
    private HttpServer server;
    private Podcast23951 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().equals("/ep3.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? AUDIO : new byte[0]);
            }
        });
        this.server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.activity = TrackInfoTest.startScreen();
        this.playlist = TrackInfoTest.playlist(this.activity);
        // The app keeps these actions switched off; the handlers run once they are on.
        for (String flag : new String[]{"ringtoneStoragePending", "notificationStoragePending", "alarmStoragePending"}) {
            TrackInfoTest.field(this.activity, flag).setBoolean(this.activity, true);
        }
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** Makes row 0 the given track. */
    private void row(final AudioItem.Type type, final String url) {
        final AudioItem item = this.playlist.getItem(0);
        item.type = type;
        item.url = url;
    }

    private static void setWriteSettings(final Context context, final boolean allowed) {
        shadowOf((android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Waits until the default sound of the type is set and returns the media store values it points at. */
    private ContentValues awaitSound(final int type) throws Exception {
        TrackInfoTest.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(this.activity, type) != null);
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
        final List<?> inserts = shadowOf(this.activity.getContentResolver()).getInsertStatements();
        final Object last = inserts.get(inserts.size() - 1);
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        return (ContentValues) last.getClass().getMethod("getContentValues").invoke(last);
    }

    @Test
    public void setsRemoteAssetAndCachedEpisodesAsSounds() throws Exception {
        // Ringtone from a remote file: write-settings page first, then the storage permission.
        row(AudioItem.Type.REMOTE_FILE, url("/ep3.mp3"));
        setWriteSettings(this.activity, false);
        ShadowDialog.reset();
        TrackInfoTest.pick(this.activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity screen = shadowOf((Activity) this.activity);
        final Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        setWriteSettings(this.activity, true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(this.activity.getApplication()).grantPermissions(request.requestedPermissions);
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ContentValues values = awaitSound(RingtoneManager.TYPE_RINGTONE);
        final File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ep3.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(ringtone.toPath()));
        assertEquals(ringtone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // Notification sound from the bundled asset of row 1, permissions now granted.
        final AudioItem asset = this.playlist.getItem(1);
        this.activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(this.activity).add(2, 1, 0, "entry"));
        values = awaitSound(RingtoneManager.TYPE_NOTIFICATION);
        final File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), asset.url);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + this.playlist.audioFolder, asset.url).toPath()),
                Files.readAllBytes(notification.toPath()));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        // Alarm sound from the audio cache: the server has no such file, the cache has.
        row(AudioItem.Type.REMOTE_FILE, url("/only-cached.mp3"));
        final File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), "cached-audio".getBytes());
        final AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        cache.setFilePath(url("/only-cached.mp3"), cached.getPath());
        cache.setDownloaded(url("/only-cached.mp3"), true);
        TrackInfoTest.pick(this.activity, 3);
        awaitSound(RingtoneManager.TYPE_ALARM);
        assertEquals("cached-audio", new String(Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "only-cached.mp3").toPath())));

        // A file the server does not have: the service's ERROR message is shown.
        row(AudioItem.Type.REMOTE_FILE, url("/gone.mp3"));
        TrackInfoTest.pick(this.activity, 1);
        TrackInfoTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: HTTP 404"));
    }

    @Test
    public void liveStreamsAndPhonelessDevicesAreRefused() throws Exception {
        setWriteSettings(this.activity, true);
        shadowOf(this.activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        row(AudioItem.Type.LIVE_STREAM, url("/live"));
        TrackInfoTest.pick(this.activity, 3);
        assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity.getApplication()).getNextStartedService());

        // Without a phone there is no ringtone, but a notification sound can still be set.
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(AudioItem.Type.REMOTE_FILE, url("/ep3.mp3"));
        TrackInfoTest.pick(this.activity, 1);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity.getApplication()).getNextStartedService());
        TrackInfoTest.pick(this.activity, 2);
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(this.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}

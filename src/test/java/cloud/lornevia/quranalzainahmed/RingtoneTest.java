/*
 * Tests setting a list-screen episode as the ringtone, notification or alarm sound. Each step puts
 * a track into row 0 of the playlist and picks context-menu group 1, 2 or 3 through
 * TrackInfoTest.pick. It then checks either the default sound RingtoneManager reports, with its
 * media-store row and file bytes, or a toast together with the absence of a started service. A
 * loopback HTTP server answers /ep3.mp3 with a fixed byte string and every other path with 404.
 * setUp switches the three pending flags on by reflection, and the wait loop calls
 * ServiceHost.run, which is what lets SetRingtoneService do its work.
 */
package cloud.lornevia.quranalzainahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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

/**
 * Setting an episode as ringtone, notification or alarm sound from the list screen's context
 * menu (groups 1-3), through the write-settings and storage-permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The body served for /ep3.mp3; the first test expects the ringtone file to hold exactly these
     * bytes.
     */
    private static final byte[] AUDIO = "RIFF-remote-audio".getBytes();
    private HttpServer server;
    private Podcast23951 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 takes a free port, which url() reads back from the server.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            // Only /ep3.mp3 is found. /gone.mp3 gets a 404 that the service reports as an error,
            // and /only-cached.mp3 gets a 404 too, which shows that the alarm sound comes from the
            // cache.
            final boolean found = exchange.getRequestURI().getPath().equals("/ep3.mp3");
            // A length of -1 tells HttpServer that no body follows, which matches the empty write
            // for a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? AUDIO : new byte[0]);
            }
        });
        this.server.start();
        // External storage is reported mounted before the screen starts; awaitSound expects the
        // sound files under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen is started with TrackInfoTest's helper, so its services are already served
        // and its playlist field is filled.
        this.activity = TrackInfoTest.startScreen();
        this.playlist = TrackInfoTest.playlist(this.activity);
        // The app keeps these actions switched off; the handlers run once they are on.
        for (String flag : new String[]{"ringtoneStoragePending", "notificationStoragePending", "alarmStoragePending"}) {
            // field() looks only at fields declared on the runtime class, so each of these flags
            // must be declared on Podcast23951 itself.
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
        // The item is changed in place in the screen's own playlist, so the next pick for row 0
        // uses the new type and url.
        final AudioItem item = this.playlist.getItem(0);
        item.type = type;
        item.url = url;
    }

    private static void setWriteSettings(final Context context, final boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass, for
        // this app's uid and package.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Waits until the default sound of the type is set, checks that it is a media-store file of
     * that kind in the folder named, and returns the file's bytes.
     */
    private byte[] awaitSound(final int type, final String flag, final String folder) throws Exception {
        // Polls for up to 30 seconds while ServiceHost.run lets the service finish; the uri is
        // read again below once it is set.
        TrackInfoTest.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(this.activity, type) != null);
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
        try (Cursor row = this.activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            final File file = new File(row.getString(0));
            // The file must sit directly in the named standard folder under external storage, for
            // example the ringtones folder for TYPE_RINGTONE.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            return Files.readAllBytes(file.toPath());
        }
    }

    @Test
    public void setsRemoteAssetAndCachedEpisodesAsSounds() throws Exception {
        // Ringtone from a remote file: write-settings page first, then the storage permission.
        row(AudioItem.Type.REMOTE_FILE, url("/ep3.mp3"));
        // Write settings is denied first, so this pick has to pass through the confirmation dialog
        // and the settings page.
        setWriteSettings(this.activity, false);
        // The reset makes getLatestDialog return the dialog this pick opens, not one left over
        // from setup.
        ShadowDialog.reset();
        TrackInfoTest.pick(this.activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, which starts the settings page.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity screen = shadowOf((Activity) this.activity);
        // The page is started for a result, and receiveResult below feeds that result back to the
        // screen.
        final Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The permission is allowed before the result returns, as when the user turns the switch
        // on and comes back.
        setWriteSettings(this.activity, true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The storage request that follows carries code 1, the same number as the ringtone group
        // that was picked.
        assertEquals(1, request.requestCode);
        // The permission is granted before the callback runs, so any later check of it in the app
        // passes as well.
        shadowOf(this.activity.getApplication()).grantPermissions(request.requestedPermissions);
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(AUDIO, awaitSound(RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES));

        // Notification sound from a bundled asset, permissions now granted.
        row(AudioItem.Type.ASSET_FILE, "ep2.wav");
        // No dialog or request is handled this time: write settings and storage permission are
        // still granted from the first round.
        TrackInfoTest.pick(this.activity, 2);
        // The expected bytes are read from the project's asset folder, so the notification file
        // must be a byte-for-byte copy of the asset.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + this.playlist.audioFolder, "ep2.wav").toPath()),
                awaitSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        Environment.DIRECTORY_NOTIFICATIONS));

        // Alarm sound from the audio cache: the server has no such file, the cache has.
        row(AudioItem.Type.REMOTE_FILE, url("/only-cached.mp3"));
        // The cache entry points at a temporary file with known text; deleteOnExit removes it when
        // the test JVM ends.
        final File cached = File.createTempFile("cached", ".mp3");
        cached.deleteOnExit();
        Files.write(cached.toPath(), "cached-audio".getBytes());
        final AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
        // Both the path and the downloaded flag are set, so the cache treats the url as held
        // locally.
        cache.setFilePath(url("/only-cached.mp3"), cached.getPath());
        cache.setDownloaded(url("/only-cached.mp3"), true);
        // The server would answer this url with 404, so a passing check shows the alarm sound came
        // from the cache.
        TrackInfoTest.pick(this.activity, 3);
        assertEquals("cached-audio", new String(awaitSound(RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS)));

        // A file the server does not have: the service's ERROR message is shown.
        row(AudioItem.Type.REMOTE_FILE, url("/gone.mp3"));
        // Ringtone again, now with a url that the server answers with 404.
        TrackInfoTest.pick(this.activity, 1);
        TrackInfoTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is passed as the failure message so that a wrong text shows up in the
        // report; it must begin with the HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: HTTP 404"));
    }

    @Test
    public void liveStreamsAndPhonelessDevicesAreRefused() throws Exception {
        // Both permissions are granted first, so any refusal below can only come from the track
        // type or the phone type.
        setWriteSettings(this.activity, true);
        shadowOf(this.activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        row(AudioItem.Type.LIVE_STREAM, url("/live"));
        // Group 3 with a live stream is refused with a toast, and no service start is recorded.
        TrackInfoTest.pick(this.activity, 3);
        assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
        // getNextStartedService removes what it returns, so each null check sees only the starts
        // made since the previous one.
        assertNull(shadowOf(this.activity.getApplication()).getNextStartedService());

        // Without a phone there is no ringtone, but a notification sound can still be set.
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A remote file the server has, so only the missing phone can cause the refusal.
        row(AudioItem.Type.REMOTE_FILE, url("/ep3.mp3"));
        TrackInfoTest.pick(this.activity, 1);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity.getApplication()).getNextStartedService());
        // With no phone, group 2 still goes ahead and starts SetRingtoneService.
        TrackInfoTest.pick(this.activity, 2);
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(this.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}

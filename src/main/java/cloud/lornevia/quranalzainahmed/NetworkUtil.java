package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the network and external storage can be used. Its calls take no Context, so
 * AudioCacheService hands over the application context when it is created; every caller of
 * isAvailable runs with that service up, and AudioCacheMap reads the same context for its folder.
 */
public final class NetworkUtil {

    /** The application context, set by init. */
    static Context context;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    /** True when there is an active, connected network. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

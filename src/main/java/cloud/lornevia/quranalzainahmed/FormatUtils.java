package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns play times and byte counts into the short texts the podcast screens show, e.g. 95000 ms as
 * "1:35" and a download's progress as "1.2 MB of 3.4 MB" through a string resource format.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 0 gives "0:00" and 3723000
     * gives "1:02:03". Parts of a second are dropped.
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Seconds, such as an episode's duration, in the same form as formatTime.
     */
    public static String formatSeconds(long seconds) {
        return formatTime(seconds * 1000);
    }

    /**
     * Whole kilobytes (1024 bytes), small enough for an int-based ProgressBar.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }

    /**
     * Puts the byte count, as the platform's short size text, into fmt's one placeholder.
     */
    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Puts the bytes done and the total, as size texts, into fmt's two placeholders.
     */
    public static String formatByteProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }
}

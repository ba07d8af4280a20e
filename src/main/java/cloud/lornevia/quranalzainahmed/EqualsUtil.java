package cloud.lornevia.quranalzainahmed;

/**
 * Null-safe equality for comparing two playlists or tracks field by field.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

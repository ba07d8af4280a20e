package cloud.lornevia.quranalzainahmed;

/**
 * Largest bitmap size, in pixels, the hardware canvas can draw; MaxTextureSizeLinearLayout records
 * it on its first draw. 0 means not known yet.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}

/*
 * The platform's reverb preset numbers, which the settings store as a Short.
 */
package android.media.audiofx;

/** Android {@code PresetReverb} constants. */
public final class PresetReverb {
    public static final short PRESET_NONE = 0;
    public static final short PRESET_SMALLROOM = 1;
    public static final short PRESET_MEDIUMROOM = 2;
    public static final short PRESET_LARGEROOM = 3;
    public static final short PRESET_MEDIUMHALL = 4;
    public static final short PRESET_LARGEHALL = 5;
    public static final short PRESET_PLATE = 6;

    private PresetReverb() { }
}

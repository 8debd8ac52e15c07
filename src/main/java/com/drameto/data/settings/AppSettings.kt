/*
 * Holds shared settings defaults, the 15-band EQ axis with a resampler that maps other gain lists
 * onto it, and pure helpers that turn a performance profile or the lite-mode switch into new
 * settings. The helpers never change their inputs: each returns copies, overriding only the fields
 * it names and reading restored values from a freshly built default InterfaceSettings.
 */
package com.drameto.data.settings

/** 15-band graphic EQ centre frequencies, 25 Hz – 16 kHz. */
val EQ_BANDS_HZ = listOf(
    25f, 40f, 63f, 100f, 160f, 250f, 400f, 630f, 1000f, 1600f,
    2500f, 4000f, 6300f, 10000f, 16000f,
)

/** The 7-band axis that [resampleBands] resamples from by default. */
private val SEVEN_BAND_HZ = listOf(60f, 150f, 400f, 1000f, 2400f, 6000f, 15000f)
const val SONG_CACHE_MB = 96

/** Resamples [gains], measured at the frequencies [from], onto [EQ_BANDS_HZ] by interpolating
 *  on a log-frequency axis. A list that already has [EQ_BANDS_HZ]'s size but not [from]'s
 *  comes back untouched. */
fun resampleBands(gains: List<Float>, from: List<Float> = SEVEN_BAND_HZ): List<Float> {
    // A 15-value list is taken as already on the EQ axis, e.g. 15 gains with the default 7-band
    // from; if from also has 15 entries, the list is still resampled.
    if (gains.size == EQ_BANDS_HZ.size && from.size != gains.size) return gains
    // zip stops at the shorter list, and sorting by frequency lets the search below find each
    // band's two neighbours.
    val pts = from.zip(gains).sortedBy { it.first }
    return if (pts.isEmpty()) List(EQ_BANDS_HZ.size) { 0f }
    else EQ_BANDS_HZ.map { hz ->
        val x = kotlin.math.ln(hz)
        when {
            // Bands outside the measured range copy the nearest end value rather than extrapolate:
            // with the 7-band axis, 25 and 40 Hz take the 60 Hz gain and 16 kHz takes the 15 kHz
            // gain.
            hz <= pts.first().first -> pts.first().second
            hz >= pts.last().first -> pts.last().second
            else -> {
                // Here hz lies strictly between the first and last points, so a match always
                // exists and i is at least 1, keeping pts[i - 1] in range.
                val i = pts.indexOfFirst { it.first >= hz }
                val (lo, vLo) = pts[i - 1]; val (hi, vHi) = pts[i]
                // t is the share of the log distance from lo to hi, e.g. 100 Hz between 60 and 150
                // gives ln(100/60)/ln(2.5) ≈ 0.557, so gains 2 and 4 give 3.115, stored as 3.1;
                // toInt cuts toward zero, so -3.115 becomes -3.1.
                val t = (x - kotlin.math.ln(lo)) /
                    (kotlin.math.ln(hi) - kotlin.math.ln(lo))
                // Truncated to 0.1 dB steps so the serialized curve doesn't carry float noise
                // like `2.9299998f`.
                (vLo + (vHi - vLo) * t).let { (it * 10).toInt() / 10f }
            }
        }
    }
}

/** The SponsorBlock categories enabled by default. */
val DEFAULT_SPONSORBLOCK_CATEGORIES =
    setOf("music_offtopic", "sponsor", "selfpromo", "interaction")

/** One entry per lyrics source, in the enum's order, each with its default on/off state. */
val DEFAULT_LYRICS_SOURCES = LyricsSource.entries.map { LyricsSourceEntry(it) }

/** The seed colours offered for the theme, as ARGB ints. */
val SEED_COLORS = listOf(
    0xFFE53935.toInt(), 0xFFFF6F00.toInt(), 0xFFFDD835.toInt(),
    0xFF43A047.toInt(), 0xFF00897B.toInt(), 0xFF039BE5.toInt(),
    0xFF3949AB.toInt(), 0xFF8E24AA.toInt(), 0xFFD81B60.toInt(),
    0xFF6D4C41.toInt(),
)

/**
 * Applies [profile]'s preset to the interface and playback settings and records the profile.
 * Values a profile restores are taken from a default [InterfaceSettings].
 */
fun performanceApplied(
    ui: InterfaceSettings,
    pb: PlaybackSettings,
    profile: com.drameto.data.settings.PerformanceProfile,
): Pair<InterfaceSettings, PlaybackSettings> {
    val d = InterfaceSettings()
    return when (profile) {
        // Battery saver also picks the single-thread Automix tier, and leaves
        // animatedCoversWifiOnly as it was.
        com.drameto.data.settings.PerformanceProfile.BATTERY_SAVER ->
            ui.copy(
                // Animated and blurred surfaces off.
                blurLyrics = false, animatedCovers = false, episodePreviews = false,
                spotifyCanvas = false, movingCover = false, homeMovingCovers = false,
                performanceProfile = profile,
            ) to pb.copy(
                automixPerformance = com.drameto.data.settings.AutomixPerformance.EFFICIENT,
            )
        // Balanced restores the visual effects to their defaults but also forces
        // animatedCoversWifiOnly on.
        com.drameto.data.settings.PerformanceProfile.BALANCED ->
            ui.copy(
                blurLyrics = d.blurLyrics, animatedCovers = d.animatedCovers,
                episodePreviews = d.episodePreviews, animatedCoversWifiOnly = true,
                spotifyCanvas = d.spotifyCanvas, movingCover = d.movingCover,
                homeMovingCovers = d.homeMovingCovers,
                performanceProfile = profile,
            ) to pb.copy(
                automixPerformance = com.drameto.data.settings.AutomixPerformance.BALANCED,
            )
        // This when has no else branch, so every new profile value needs its own case here before
        // the code compiles.
        com.drameto.data.settings.PerformanceProfile.PERFORMANCE ->
            ui.copy(
                blurLyrics = d.blurLyrics, animatedCovers = d.animatedCovers,
                episodePreviews = d.episodePreviews, spotifyCanvas = d.spotifyCanvas,
                movingCover = d.movingCover, homeMovingCovers = d.homeMovingCovers,
                performanceProfile = profile,
            ) to pb.copy(
                automixPerformance = com.drameto.data.settings.AutomixPerformance.PERFORMANCE,
            )
    }
}

/**
 * Another name for bitPerfectOutput; it reads the value and stores nothing.
 */
val PlaybackSettings.bitPerfectMode: BitPerfectOutput
    get() = bitPerfectOutput

/** Lite mode: ON turns the heavy visual effects off; OFF puts them back to their defaults. */
fun liteModeApplied(ui: InterfaceSettings, on: Boolean): InterfaceSettings {
    val d = InterfaceSettings()
    // Each branch changes only the fields it names; everything else in ui keeps its current value.
    return if (on) ui.copy(
        liteMode = true, openingAnimation = false, reduceBlur = true, blurLyrics = false,
        liquidGlass = false, coverGlow = false, animatedCovers = false,
        spotifyCanvas = false, movingCover = false, homeMovingCovers = false,
        frostedTopEdge = false,
    ) else ui.copy(
        liteMode = false, openingAnimation = d.openingAnimation, reduceBlur = d.reduceBlur,
        blurLyrics = d.blurLyrics, liquidGlass = d.liquidGlass, coverGlow = d.coverGlow,
        animatedCovers = d.animatedCovers, spotifyCanvas = d.spotifyCanvas,
        movingCover = d.movingCover, homeMovingCovers = d.homeMovingCovers,
        frostedTopEdge = d.frostedTopEdge,
    )
}

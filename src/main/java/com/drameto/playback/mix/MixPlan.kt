package com.drameto.playback.mix

/**
 * Where one song moves into the next. Two ways to blend, per the data:
 *
 *  - BEAT-MATCHED ([beatMs] set): the incoming song is aligned to a beat of the
 *    outgoing one and the blend spans whole beats.
 *  - CROSSFADE ([beatMs] null): plain time-windowed gain crossfade, no shared beat.
 */
data class MixPlan(
    val mixAtMs: Long,
    val outEndMs: Long,
    val inFromMs: Long,
    val blendMs: Long,
    val beatMs: Double? = null,  // null => crossfade mode
    val outBeatMs: Long = mixAtMs,  // a beat OF THE OUTGOING life (time-stretch anchor)
    val inBeatMs: Long = inFromMs,  // a beat OF THE INCOMING life, landing at the mix
    // Bassline leadership during a beat-matched blend: once the incoming phrase lands
    // on its own beat grid, its low end takes over and the outgoing low end is cut.
    // False = no swap.
    val bassSwap: Boolean = false,
    // The incoming song's beat period AFTER rate-matching. Each incoming block is
    // streamed at a beat-aligned sub-position (beat + round(localT/period)*period)
    // instead of raw incoming time. Null = no slip.
    val inBeatPeriodMs: Double? = beatMs,
    // Output tempo for the outgoing block during the blend.
    val outSpeed: Float = 1f,
    // Local beat lock: each outgoing block is pulled to the nearest grid beat so its
    // kicks land on the incoming's.
    val alignBeats: Int = 1,  // 0 = off, 1 = outgoing pulls to incoming, 2 = +inverse
    val outFades: Boolean = false,  // mix-anchor + equal-power fade-out for a beat-true
                                     // outgoing body
    // Per-pair continuous-blend variants.
    val inEases: Boolean = false,   // equal-power fade-IN on a CONTINUOUS incoming bed
    val swapAt: Float = 0.5f,        // 0..1 position of the song-swap event in the blend
    val swapWidth: Float = 0.25f,    // 0..1 duration of the crossfade hop
    val levelDb: Float = 0f,         // track gain
)

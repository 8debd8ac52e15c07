/*
 * The loudness-normalization target: how far above the streaming reference level songs are
 * brought, and the most a quiet song may be raised. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * A normalization target. A song's gain is its distance to the reference (the negated stored
 * loudness) plus [offsetDb], capped at [maxGainDb] (see desktop/play/Loudness.gainDb).
 */
@Serializable
enum class VolumeLevel(val offsetDb: Double, val maxGainDb: Double) {
    /** About -11 LUFS: 3 dB above the -14 LUFS reference, boosting a quiet song by at most 6 dB. */
    LOUD(3.0, 6.0),
}

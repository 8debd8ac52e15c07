/*
 * What the lossless sources check on a FLAC file before it is offered: the quality and length read
 * from the file's own STREAMINFO header (the parser is Addons.flacInfo, shared with the add-ons),
 * and whether that length agrees with the wanted one.
 */
package com.drameto.data.lossless

import com.drameto.desktop.Addons
import kotlin.math.abs
import kotlin.math.roundToLong

/** FLAC header checks shared by the lossless sources. */
object LosslessSource {

    /** A FLAC file's bit depth, sample rate and length. */
    data class FlacInfo(val bits: Int, val sampleRate: Int, val durationMs: Long)

    /** The STREAMINFO of a FLAC file's first bytes, or null when they aren't a readable FLAC header. */
    fun flacInfo(bytes: ByteArray): FlacInfo? =
        Addons.flacInfo(bytes)?.let { (bits, rate, seconds) -> FlacInfo(bits, rate, (seconds * 1000).roundToLong()) }

    /** Both lengths known and within three seconds of each other (the add-ons' rule). */
    fun durationMatches(wantMs: Long, haveMs: Long): Boolean =
        wantMs > 0 && haveMs > 0 && abs(wantMs - haveMs) <= 3_000
}

/*
 * Models lyrics as time-synced lines or plain text, with helpers over synced lines: text
 * direction, the offset in force, long pauses between sung lines, and the line playing at a
 * position. The pause and position helpers assume lines sorted by start time.
 */
package com.drameto.data.lyrics

import kotlinx.serialization.Serializable

const val VOICE_LEAD = 0

const val VOICE_SECOND = 1

const val VOICE_TOGETHER = 2

@Serializable
sealed interface Lyrics {
    val source: String

    /**
     * [recordingMs] — length of the recording this timing belongs to; 0 when unknown.
     * [autoOffsetMs] — automatically determined sync offset; 0 means none. It applies
     * only when no manual offset is set; see [lyricsOffset].
     */
    @Serializable
    data class Synced(
        val lines: List<LyricLine>,
        override val source: String,
        val parts: List<SongPart> = emptyList(),
        val recordingMs: Long = 0,
        val autoOffsetMs: Long = 0,
    ) : Lyrics

    @Serializable
    data class Plain(val text: String, override val source: String) : Lyrics
}

/** Which way a line reads; see [LyricLine.rtl]. */
fun readsRightToLeft(line: LyricLine): Boolean =
    line.rtl ?: run {
        // Reached only when rtl is null; the first strongly directional character decides.
        for (ch in line.text) {
            when (Character.getDirectionality(ch)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                -> return true
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
                else -> {} // digits, spaces and brackets decide nothing
            }
        }
        // A line with no strong character, such as only digits, reads left to right.
        false
    }

/** The correction actually in use; see [Lyrics.Synced.autoOffsetMs]. */
fun lyricsOffset(
    manual: Long?,
    lyrics: Lyrics?,
): Long = manual ?: (lyrics as? Lyrics.Synced)?.autoOffsetMs ?: 0

/** When the line stops being sung — the end of its last word, or else the line's own end. */
fun LyricLine.sungUntilMs(): Long = words.maxOfOrNull { it.endMs } ?: endMs

/**
 * Where the words stop long enough to be worth telling about: pauses of at
 * least [minMs] between one line's last sung word and the next line's start.
 */
fun List<LyricLine>.instrumentalGaps(minMs: Long = 5_000): List<LyricGap> =
    buildList {
        for (i in this@instrumentalGaps.indices) {
            // The last line has no successor, so no gap is recorded after it.
            val next = this@instrumentalGaps.getOrNull(i + 1) ?: break
            val from = this@instrumentalGaps[i].sungUntilMs()
            // For example, a last word ending at 12000 and a next line starting at 18000 give 6000
            // ≥ 5000, so a gap is recorded under the earlier line's index.
            if (next.startMs - from >= minMs) add(LyricGap(i, from, next.startMs))
        }
    }

/** Binary search for the last line started at [positionMs] or earlier; -1 if none. Lines are in time order. */
fun List<LyricLine>.activeIndex(positionMs: Long): Int {
    var lo = 0
    var hi = lastIndex
    var found = -1
    while (lo <= hi) {
        // ushr keeps the midpoint non-negative even if the sum overflows.
        val mid = (lo + hi) ushr 1
        if (this[mid].startMs <= positionMs) {
            found = mid
            // Keeps looking right for a later started line; for starts 0, 5000 and 9000 at
            // position 7000 the result is 1.
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    return found
}

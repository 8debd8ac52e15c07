/*
 * Turns synced lyrics into millisecond timestamps for chorus and section skipping, and keeps no
 * state between calls. Named parts are used when present; otherwise the lyric lines are compared
 * through their normalized keys to find a repeated chorus. The start lists from choruses or marks
 * are then passed, with a playback position, to nextChorus.
 */
package com.drameto.data.lyrics

/**
 * "Skip to next chorus" support, worked out from the lyrics alone.
 *
 * Synced lyrics may carry named section markers like `[Chorus]` / `[Verse 1]`.
 * Where they don't, the chorus is *inferred* by finding the line that repeats
 * most, since the chorus is the lyric that comes back. Best-effort and clearly
 * heuristic; songs with no usable structure simply get no chorus times.
 *
 * Nothing here touches the player itself; this only produces timestamps.
 */
object SongParts {

    /** Chorus starts closer together than this count as the same chorus. */
    private const val SAME_MS = 15_000L

    /** Largest gap allowed between a lead-in line and the line after it. */
    private const val GAP_MS = 8_000L

    /** Assumed chorus length, used to tell whether a chorus is currently playing. */
    const val CHORUS_MS = 20_000L

    /** Hook lines shorter than this are too likely to just be "oh", "yeah", "na na na". */
    private const val MIN_KEY = 6

    /**
     * Chorus start times for [lyrics], in milliseconds, ascending. Prefers named
     * chorus parts (pre-choruses excluded) when present; falls back to inferring a
     * repeated chorus from the lyric lines themselves.
     */
    fun choruses(lyrics: Lyrics.Synced): List<Long> {
        // Any name containing "pre" is dropped, so "Pre-Chorus" is excluded while "Chorus 2" is
        // kept; distinct merges parts that share a start time.
        val named = lyrics.parts
            .filter { it.name.contains("chorus", ignoreCase = true) && !it.name.contains("pre", ignoreCase = true) }
            .map { it.startMs }
            .distinct()
            .sorted()
        if (named.isNotEmpty()) return named
        return inferred(lyrics.lines)
    }

    /**
     * Section marks in milliseconds, ascending: the start of every named part after
     * the very beginning when there are at least two parts, otherwise the chorus starts.
     */
    fun marks(lyrics: Lyrics.Synced): List<Long> =
        if (lyrics.parts.size >= 2) lyrics.parts.map { it.startMs }.filter { it > 0L }.distinct().sorted()
        else choruses(lyrics)

    /**
     * The next start in [starts] more than three seconds past [positionMs], or null
     * when a chorus (assumed [CHORUS_MS] long) is already playing or nothing is left ahead.
     */
    fun nextChorus(starts: List<Long>, positionMs: Long): Long? {
        // Example: with starts [30000, 90000] and position 35000, the chorus window 30000 to 50000
        // is playing, so the result is null.
        val insideCurrent = starts.any { positionMs >= it && positionMs < it + CHORUS_MS }
        if (insideCurrent) return null
        // Example: at position 55000 a start must exceed 58000, so the result is 90000; this
        // relies on starts being ascending.
        return starts.firstOrNull { it > positionMs + 3_000 }
    }

    /**
     * Infers chorus starts from repeated lines.
     *
     * Finds the song's most-repeated line (the hook), then lets each instance begin
     * up to four lines earlier, reaching back through directly preceding lines that
     * repeat just as often, to catch the chorus lead-in lines too. Needs at least
     * two distinct starts, otherwise returns nothing.
     */
    internal fun inferred(lines: List<LyricLine>): List<Long> {
        // Keys stay index-aligned with lines, so keys[i] always describes lines[i].
        val keys = lines.map { key(it.text) }
        // The hook = the lyric that comes back the most often.
        val freq = keys.filter { it.length >= MIN_KEY }.groupingBy { it }.eachCount()
        // The map is empty when no key reaches MIN_KEY characters.
        val maxCount = freq.values.maxOrNull() ?: return emptyList()
        if (maxCount < 2) return emptyList()
        // When several lines tie for the top count, the one sung first becomes the hook.
        val hook = keys.first { it.length >= MIN_KEY && freq[it] == maxCount }

        val starts = ArrayList<Long>()
        for (i in lines.indices) {
            if (keys[i] != hook) continue
            // Reach back a little so the chorus catches its lead-in too.
            var s = i
            var back = 0
            // A preceding line is absorbed only if it repeats as often as the hook and ends within
            // GAP_MS of the current line's start; short keys count as 0 and stop the walk.
            while (s > 0 && back < 4) {
                val prev = s - 1
                if (keys[prev] == hook) break // don't run into a previous repeat
                if ((freq[keys[prev]] ?: 0) >= maxCount && lines[s].startMs - lines[prev].endMs <= GAP_MS) {
                    s = prev; back++
                } else break
            }
            val ms = lines[s].startMs
            // Example: hook starts at 60000 and 70000 within one chorus keep only 60000, because
            // the earlier line is processed first.
            if (starts.none { kotlin.math.abs(it - ms) < SAME_MS }) starts.add(ms)
        }
        // A single surviving start is not treated as a repeating chorus.
        return if (starts.size < 2) emptyList() else starts.sorted()
    }

    /** Lowercase, letters and digits only — keeps matching robust to punctuation drift. */
    private fun key(text: String) = text.lowercase().filter { it.isLetterOrDigit() }
}

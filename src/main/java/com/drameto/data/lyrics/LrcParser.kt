/*
 * Reads LRC text into timed lyric lines. A line may carry several [mm:ss.xx] stamps (a chorus
 * written once for every time it is sung), and enhanced LRC adds <mm:ss.xx> stamps before words,
 * which become word timing. Tags such as [ar:] are skipped and [offset:] is applied. A line ends
 * where the next one starts; a blank stamped line only marks such an end and is not kept.
 */
package com.drameto.data.lyrics

/** LRC parsing and the even word spread used wherever a line has no word timing. */
object LrcParser {

    /** A line stamp: [mm:ss], [mm:ss.x…], [mm:ss:xx]; minutes may run past 59. */
    private val STAMP = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")

    /** A word stamp of enhanced LRC. */
    private val WORD_STAMP = Regex("<(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?>")

    /** [offset:+250] — a positive offset shows the lines earlier. */
    private val OFFSET = Regex("^\\s*\\[offset:\\s*([+-]?\\d+)\\s*]", RegexOption.IGNORE_CASE)

    /** How long the last line lasts when the song's length is not known. */
    private const val LAST_LINE_MS = 4_000L

    /**
     * The timed lines of [lrc], in time order. [durationMs] ends the last line when it is known
     * (positive and after that line's start). Text without a single stamp gives no lines.
     */
    fun parse(lrc: String, durationMs: Long): List<LyricLine> {
        val offset = lrc.lineSequence().firstNotNullOfOrNull { OFFSET.find(it) }?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // (start, raw text) per stamp, so "[00:10][01:10]Hey" gives two lines.
        val stamped = ArrayList<Pair<Long, String>>()
        for (raw in lrc.lines()) {
            var rest = raw.trim()
            val starts = ArrayList<Long>()
            while (true) {
                val m = STAMP.matchAt(rest, 0) ?: break
                starts += ms(m.groupValues[1], m.groupValues[2], m.groupValues[3])
                rest = rest.substring(m.value.length).trimStart()
            }
            for (s in starts) stamped += (s - offset).coerceAtLeast(0L) to rest
        }
        // Stable, so lines stamped at the same moment keep their written order.
        val sorted = stamped.sortedBy { it.first }
        return sorted.mapIndexedNotNull { i, (start, raw) ->
            val words = timedWords(raw, start)
            val text = WORD_STAMP.replace(raw, "").replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) return@mapIndexedNotNull null
            // The next stamp later than this one, blank lines included, ends the line.
            val next = sorted.drop(i + 1).firstOrNull { it.first > start }?.first
            val end = next
                ?: durationMs.takeIf { it > start }
                ?: (start + LAST_LINE_MS)
            if (words.size >= 2) {
                // Each word runs to the next word's start; the last to the line's end.
                val timed = words.mapIndexed { w, (wordStart, wordText) ->
                    LyricWord(wordText, wordStart, words.getOrNull(w + 1)?.first ?: maxOf(end, wordStart))
                }.filter { it.text.isNotBlank() }
                LyricLine(start, maxOf(end, timed.last().endMs), text, timed, true)
            } else {
                LyricLine(start, end, text, spreadWords(text, start, end), false)
            }
        }
    }

    /**
     * Enhanced LRC word stamps: each word with its start, keeping its own trailing space so the
     * words joined give the line. Text before the first stamp starts with the line.
     */
    private fun timedWords(raw: String, lineStart: Long): List<Pair<Long, String>> {
        val marks = WORD_STAMP.findAll(raw).toList()
        if (marks.isEmpty()) return emptyList()
        val out = ArrayList<Pair<Long, String>>()
        val lead = raw.substring(0, marks.first().range.first)
        if (lead.isNotBlank()) out += lineStart to lead.trimStart()
        marks.forEachIndexed { i, m ->
            val end = marks.getOrNull(i + 1)?.range?.first ?: raw.length
            val text = raw.substring(m.range.last + 1, end)
            if (text.isNotEmpty()) out += ms(m.groupValues[1], m.groupValues[2], m.groupValues[3]) to text
        }
        // A trailing space on the last word would show after the line.
        if (out.isNotEmpty()) out[out.lastIndex] = out.last().first to out.last().second.trimEnd()
        return out
    }

    /** "1", "5" → 500 ms; "12" → 120 ms; "123" → 123 ms. */
    private fun ms(min: String, sec: String, frac: String): Long {
        val fraction = when (frac.length) {
            0 -> 0L
            1 -> frac.toLong() * 100
            2 -> frac.toLong() * 10
            else -> frac.toLong()
        }
        return (min.toLong() * 60 + sec.toLong()) * 1000 + fraction
    }

    /**
     * The words of [text] shared evenly over [startMs]..[endMs], each keeping the spaces that
     * follow it, so joining the words gives the text back. Blank text gives no words.
     */
    fun spreadWords(text: String, startMs: Long, endMs: Long): List<LyricWord> {
        val pieces = Regex("\\S+\\s*").findAll(text.trim()).map { it.value }.toList()
        if (pieces.isEmpty()) return emptyList()
        val span = (endMs - startMs).coerceAtLeast(0L)
        val n = pieces.size
        return pieces.mapIndexed { i, w ->
            LyricWord(w, startMs + span * i / n, startMs + span * (i + 1) / n)
        }
    }
}

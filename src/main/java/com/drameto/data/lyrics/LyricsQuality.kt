/*
 * Cleans and judges lyrics that providers return, and picks among them. Repair starts at tidy,
 * which decodes HTML references with unescaped and then either tidies plain text or runs synced
 * lines through tidy, timed and fillWordEnds. The checks work on results that are already parsed:
 * problem rejects a single result, choose drops outliers by comparing word sets from tokens and
 * overlap, and wordsTrusted and autoOffset compare line timings with other providers through
 * matchedDiffs and median. sameTitle and sameArtist compare metadata loosely. Nothing is stored
 * between calls, so the methods can be called in any order.
 */
package com.drameto.data.lyrics

import com.drameto.data.settings.LyricsSource
import java.text.Normalizer
import kotlin.math.abs

/**
 * Checks and repairs for what providers hand back: escaped text, cue lines, placeholder notes,
 * line and word timing, and whether a result fits the track that is playing.
 */
object LyricsQuality {

    /** Two lines this close start at the same moment. */
    private const val SAME_MS = 30L

    /** The same line again this close is a stutter in the cue, not a second verse. */
    private const val REPEAT_MS = 300L

    /** A line with nothing after it gets at most this long on screen. */
    private const val LONE_LINE_MS = 4_000L

    /** Longest a word without its own end is stretched to. */
    private const val WORD_FILL_MS = 2_000L

    /** How far the recording the lyrics were timed against may differ from the playing length. */
    private const val RECORDING_TOLERANCE_MS = 8_000L

    /** The last line may start at most this far past the end of the song. */
    private const val LATE_END_MS = 1_500L

    /** Share of the song by which the first line has to have started. */
    private const val LATE_START_SHARE = 0.6

    /** Recording lengths within this of the playing length count as the same cut. */
    private const val ANCHOR_MS = 1_500L

    /** Smallest shift worth correcting automatically. */
    private const val MIN_SHIFT_MS = 700L

    /** Largest shift that is still corrected automatically. */
    private const val MAX_SHIFT_MS = 10_000L

    /** Most the matched lines may spread around their shift for the shift to be trusted. */
    private const val MAX_SPREAD_MS = 350L

    /** Fewest matched lines needed to compare two timings. */
    private const val MIN_MATCHED = 5

    /** Decimal, hexadecimal and named references. */
    private val ENTITY = Regex("&(#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7}|[a-zA-Z]{2,8});")

    /**
     * Named references that unescape knows. A name missing from this map, such as &foo;, is left
     * in the text unchanged.
     */
    private val NAMED = mapOf(
        "quot" to "\"",
        "apos" to "'",
        "amp" to "&",
        "lt" to "<",
        "gt" to ">",
        "nbsp" to " ",
        "lsquo" to "\u2018",
        "rsquo" to "\u2019",
        "ldquo" to "\u201C",
        "rdquo" to "\u201D",
        "hellip" to "\u2026",
        "ndash" to "\u2013",
        "mdash" to "\u2014",
    )

    /** Lines that cue music instead of words. */
    private val CUE = Regex(
        "(?:instrumental(?: break)?|music(?: playing)?|intro|outro|interlude|" +
            "(?:guitar |piano |sax |drum )?solo|applause|instrumental music)",
        RegexOption.IGNORE_CASE,
    )

    /** Notes some providers return in place of the words. */
    private val PLACEHOLDER = Regex(
        "^(?:instrumental|this (?:song|track) is (?:an )?instrumental|" +
            "no lyrics(?: available| found)?|lyrics (?:are )?not (?:available|found)|" +
            "(?:sorry,? )?we (?:don'?t|do not) have (?:the )?lyrics.*|" +
            "lyrics (?:will be|coming)(?: available)? soon|" +
            "\u7EAF\u97F3\u4E50[\uFF0C,]?\\s*\u8BF7\u6B23\u8D4F|" +
            "\u6B64\u6B4C\u66F2\u4E3A\u6CA1\u6709\u586B\u8BCD\u7684\u7EAF\u97F3\u4E50[\uFF0C,]?\\s*\u8BF7\u60A8?\u6B23\u8D4F|" +
            "\u6682\u65E0\u6B4C\u8BCD|\u6CA1\u6709\u6B4C\u8BCD|\u7EAF\u97F3\u4E50)$",
        RegexOption.IGNORE_CASE,
    )

    /** Fewest distinct words a result needs before its words are compared with others. */
    private const val MIN_TOKENS = 12

    /** Common words of sung English. */
    private val ENGLISH = setOf(
        "the", "you", "and", "to", "my", "me", "it", "that", "of", "in",
        "is", "on", "for", "be", "your", "all", "can", "just", "what", "with",
        "this", "so", "but", "we", "they", "don't", "i'm", "it's", "know", "like",
        "when", "never", "want", "love", "got", "are", "was", "how", "if", "now", "baby",
    )

    /** How far the recording behind word timing may differ from the playing length. */
    private const val WORD_CUT_MS = 2_000L

    /** Most the word timing may spread against another provider's. */
    private const val WORD_SPREAD_MS = 450L

    /** A word may start at most this much before the one ahead of it. */
    private const val OUT_OF_ORDER_MS = 50L

    /** No word before the last of a line is held longer than this. */
    private const val LONG_WORD_MS = 5_000L

    /** Word lengths all within this of each other are generated, not sung. */
    private const val EVEN_MS = 15L

    /** Timestamp tags left inside the words. */
    private val TIME_TAG = Regex("[\\[<]\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?[\\]>]")
    /**
     * Any run of whitespace, which is collapsed to one space in plain text and in each synced
     * line.
     */
    private val SPACES = Regex("\\s+")

    /**
     * Decodes references first, so the cue, placeholder and repeat checks compare decoded text.
     */
    fun tidy(lyrics: Lyrics, durationMs: Long): Lyrics {
        val escaped = unescaped(lyrics)
        return when (escaped) {
            is Lyrics.Plain -> escaped.copy(text = tidyPlain(escaped.text))
            // Lines that all share a time are no timing at all: they rank and show as plain text.
            is Lyrics.Synced -> if (untimed(escaped)) Lyrics.Plain(tidyPlain(escaped.lines.joinToString("\n") { it.text }), escaped.source)
                else escaped.copy(lines = tidy(escaped.lines, durationMs))
        }
    }

    /**
     * Reverses the HTML escaping some providers leave in the words. Only numeric references and
     * the names in [NAMED] are touched; anything else stays as written.
     */
    fun unescaped(lyrics: Lyrics): Lyrics = when (lyrics) {
        is Lyrics.Plain ->
            if (lyrics.text.contains('&')) lyrics.copy(text = unescape(lyrics.text)) else lyrics
        is Lyrics.Synced ->
            if (lyrics.lines.none { l ->
                    l.text.contains('&') || (l.background ?: "").contains('&') ||
                        l.words.any { it.text.contains('&') }
                }
            ) {
                // Nothing to decode, so the same instance is returned without being copied.
                lyrics
            } else {
                // Line text and background are always passed through unescape, even when only one
                // field held an ampersand.
                lyrics.copy(lines = lyrics.lines.map { line ->
                    line.copy(
                        text = unescape(line.text),
                        words = line.words.map {
                            // Words without an ampersand keep their instance.
                            if (it.text.contains('&')) it.copy(text = unescape(it.text)) else it
                        },
                        background = line.background?.let(::unescape),
                    )
                })
            }
    }

    /** Decodes each reference once. Unknown names, invalid code points and NUL stay as written. */
    internal fun unescape(text: String): String = ENTITY.replace(text) { m ->
        val name = m.groupValues[1]
        // Decimal and hex references give a code point. Named ones give null and are looked up in
        // NAMED.
        val code = when {
            // For example, &#x41; gives 0x41 and becomes "A".
            name.startsWith("#x") || name.startsWith("#X") -> name.drop(2).toIntOrNull(16)
            name.startsWith("#") -> name.drop(1).toIntOrNull()
            else -> null
        }
        when {
            // One pass of Regex.replace, so "&amp;lt;" becomes "&lt;" and is not decoded a second
            // time.
            code != null && Character.isValidCodePoint(code) && code != 0 ->
                String(Character.toChars(code))
            // A reference whose number is out of range or zero falls through to the else branch
            // and stays as written.
            code == null -> NAMED[name] ?: m.value
            else -> m.value
        }
    }

    /**
     * Per line, removes timestamp tags, collapses whitespace and trims, so "[00:12.34]Hello
     * world" becomes "Hello world". Runs of three or more newlines then shrink to one blank line.
     */
    internal fun tidyPlain(text: String): String = text.lines()
        .joinToString("\n") { TIME_TAG.replace(it, "").replace(SPACES, " ").trim() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()

    /**
     * Cleans synced lines: drops cue lines and repeats, folds lines sung at the same moment
     * together, and gives each line an end.
     */
    fun tidy(lines: List<LyricLine>, durationMs: Long): List<LyricLine> {
        // sortedBy is stable, so lines with equal starts keep the provider's order.
        val sorted = lines.sortedBy { it.startMs }
        val out = ArrayList<LyricLine>(sorted.size)
        // Each kept line is compared with the last line already written to out, not with its raw
        // neighbour.
        sorted.forEachIndexed { i, raw ->
            val text = raw.text.replace(SPACES, " ").trim()
            // Cue lines are skipped before they can become prev, so they never absorb or suppress
            // a later line.
            if (isCue(text)) return@forEachIndexed

            // The first later line that does not start at the same moment.
            val next = sorted.drop(i + 1).firstOrNull { it.startMs > raw.startMs + SAME_MS }?.startMs

            // For example, "Hello" at 1000 ms and "Hola" at 1020 ms differ by 20 ≤ SAME_MS, so
            // "Hola" becomes the background of "Hello".
            val prev = out.lastOrNull()
            // Different words at the same moment, neither word-synced: they go into the earlier
            // line's background. The same words at the same moment are dropped below.
            val double = prev != null && raw.startMs - prev.startMs <= SAME_MS &&
                key(prev.text) != key(text) && !prev.wordSynced && !raw.wordSynced
            // The merged line keeps the end it was already given by timed, and its next time was
            // computed before the merge.
            if (double) {
                out[out.lastIndex] = prev.copy(
                    background = listOfNotNull(prev.background, text).joinToString(" "),
                )
                // A line that is the same words at the same moment fails this test because the
                // keys match, and it falls to the repeat check below.
                return@forEachIndexed
            }
            // A line repeated close behind itself is a stutter in the cue, not a chorus.
            if (prev != null && key(prev.text) == key(text) && raw.startMs - prev.startMs < REPEAT_MS) return@forEachIndexed

            // For example, "Hey" at 5000 ms then "hey!" at 5200 ms share the key "hey" and are 200
            // ms apart, so the second is dropped before this line.
            out.add(timed(raw.copy(text = text), next, durationMs))
        }
        return out
    }

    /**
     * Gives a line a usable end. next is the start of the next distinct moment, or null for the
     * last line.
     */
    private fun timed(line: LyricLine, next: Long?, durationMs: Long): LyricLine {
        val start = line.startMs

        // Word-synced lines keep their own word timings. Only missing word ends are filled, and
        // the song length is not applied.
        if (line.wordSynced && line.words.isNotEmpty()) {
            // The end reported by the provider wins, then the next line's start, then
            // LONE_LINE_MS.
            val lineEnd = when {
                line.endMs > start -> line.endMs
                next != null -> next
                else -> start + LONE_LINE_MS
            }
            // The line is then widened so that it covers its first and last word.
            val words = fillWordEnds(line.words, lineEnd)
            return line.copy(
                startMs = minOf(start, words.first().startMs),
                endMs = maxOf(lineEnd, words.last().endMs),
                words = words,
            )
        }

        // A line ends where the next begins, else after LONE_LINE_MS, and never past the song.
        var end = line.endMs
        // An end past the next line, or one not after the start, is replaced by the next line's
        // start.
        if (next != null && (end > next || end <= start)) end = next
        // For example, a last line at 10000 ms with no end gets 14000 ms.
        if (end <= start) end = start + LONE_LINE_MS
        // That end is clipped to a 12000 ms song. The clip only applies when the line starts
        // before the song's end, so the end never falls below the start.
        if (durationMs > start && end > durationMs) end = durationMs

        // The end was already valid and words exist, so the line is returned untouched.
        if (end == line.endMs && line.words.isNotEmpty()) return line
        // Otherwise the words are rebuilt from the text over the new span by LrcParser.spreadWords
        // and lose their word-sync flag.
        return line.copy(
            endMs = end,
            words = LrcParser.spreadWords(line.text, start, end),
            wordSynced = false,
        )
    }

    /**
     * A word without an end runs to the next word's start, else to the end of the line, else
     * 250 ms, and never longer than [WORD_FILL_MS].
     */
    internal fun fillWordEnds(words: List<LyricWord>, lineEnd: Long): List<LyricWord> =
        words.mapIndexed { i, w ->
            if (w.endMs > w.startMs) {
                // A word that already has a positive length is kept.
                w
            } else {
                // A following word that starts at the same moment or earlier does not count as a
                // bound.
                val next = words.getOrNull(i + 1)?.startMs?.takeIf { it > w.startMs }
                // For example, a last word at 2000 ms with lineEnd 6000 gets min(6000, 4000) =
                // 4000. With lineEnd at or before 2000 it gets 2250.
                val end = next ?: if (lineEnd > w.startMs) lineEnd else w.startMs + 250
                w.copy(endMs = minOf(end, w.startMs + WORD_FILL_MS))
            }
        }

    internal fun isCue(text: String): Boolean {
        // Also true for an empty string, and for lines made only of symbols or musical notes.
        if (text.none { it.isLetterOrDigit() }) return true
        // Any fully bracketed line, such as a section label, counts as a cue whatever it says.
        if (text.startsWith("[") && text.indexOf(']') == text.length - 1) return true
        // Parenthesised lines count only when the whole inside is a CUE phrase, so "(Guitar solo)"
        // is a cue and "(oh yeah)" is kept.
        if (text.startsWith("(") && text.endsWith(")") &&
            text.substring(1, text.length - 1).trim().matches(CUE)
        ) return true
        return false
    }

    /** True when a line is a note about the lyrics rather than lyrics. */
    internal fun isPlaceholder(text: String): Boolean =
        PLACEHOLDER.matches(text.trim { !it.isLetterOrDigit() && it != '\'' }.trim())

    /** True when most lines share a start time to the tenth of a second, so there is no real timing. */
    internal fun untimed(lyrics: Lyrics.Synced): Boolean {
        // Start times are bucketed to tenths of a second before they are counted.
        val lines = lyrics.lines
        // Fewer than four lines never count as untimed.
        if (lines.size < 4) return false
        val starts = lines.map { it.startMs / 100 }.distinct().size
        // For example, six lines in two buckets gives 2 * 2 < 6, so the result is true.
        return starts * 2 < lines.size
    }

    /** The reason a result cannot be used, or null when nothing certain is wrong with it. */
    fun problem(lyrics: Lyrics, durationMs: Long): String? = when (lyrics) {
        is Lyrics.Plain -> {
            // Blank lines are ignored, so text made only of whitespace counts as empty.
            val text = lyrics.text.lines().filter { it.isNotBlank() }
            when {
                text.isEmpty() -> "No words in it"
                // isPlaceholder trims symbols around each line first, so "*No lyrics found*" still
                // matches.
                text.all { isPlaceholder(it) } -> "Only says the song has no lyrics"
                else -> null
            }
        }
        is Lyrics.Synced -> when {
            // The checks run in order, and the first match gives the reason.
            lyrics.lines.isEmpty() -> "No words in it"
            // Half the lines or more are placeholder notes.
            lyrics.lines.count { isPlaceholder(it.text) } * 2 >= lyrics.lines.size ->
                "Only says the song has no lyrics"
            // Without a known song length, only the content checks above apply.
            durationMs <= 0L -> null
            // A recording length of zero means the provider did not say what it timed against.
            lyrics.recordingMs > 0L && abs(lyrics.recordingMs - durationMs) > RECORDING_TOLERANCE_MS ->
                "Timed for another version of the song"
            // last() and first() have a line to return because the empty case returned earlier.
            lyrics.lines.last().startMs > durationMs + LATE_END_MS -> "Runs past the end of the song"
            // For example, a 200000 ms song fails when its first line starts after 120000 ms.
            lyrics.lines.first().startMs > durationMs * LATE_START_SHARE ->
                "Starts too late to fit the song"
            else -> null
        }
    }

    /** A result from one source, with its place in the search order. */
    class Candidate(val order: Int, val source: LyricsSource, val lyrics: Lyrics)

    /**
     * The best-ranked candidate, ranks above [target] counting as [target], earliest in order on a
     * tie. Candidates whose words belong to another song are skipped.
     */
    fun choose(candidates: List<Candidate>, target: Int): Candidate? =
        candidates.filterNot { outlier(it, candidates) }
            .minWithOrNull(
                compareByDescending<Candidate> { minOf(LyricsRepository.rank(it.lyrics), target) }
                    .thenBy { it.order },
            )

    /** True when a candidate's words disagree with the other candidates' as another song's would. */
    internal fun outlier(candidate: Candidate, all: List<Candidate>): Boolean {
        // Candidates with fewer than MIN_TOKENS distinct words are never called outliers, because
        // there is too little to compare.
        val mine = tokens(candidate.lyrics)
        if (mine.size < MIN_TOKENS) return false

        // Other candidates are split into those in the same script family as this one and those in
        // another.
        val latin = isLatin(mine)
        // Identity comparison, so an equal but distinct candidate still counts as another source.
        val rest = all.filter { it !== candidate }.map { tokens(it.lyrics) }.filter { it.size >= MIN_TOKENS }
        val others = rest.filter { isLatin(it) == latin }
        val foreign = rest.filter { isLatin(it) != latin }
        // True when any two sources in the other script overlap by half or more.
        val foreignAgree = foreign.indices.any { i ->
            (i + 1 until foreign.size).any { j -> overlap(foreign[i], foreign[j]) >= 0.5 }
        }

        // English words that no source in the same script backs, while sources in another script
        // agree with each other, or the English comes from captions.
        if (latin && readsEnglish(mine)) {
            // English that shares under a quarter of its words with every same-script source is
            // rejected. That needs either agreement in the other script, or a captions source with
            // any foreign source present.
            if (others.none { overlap(mine, it) >= 0.25 } &&
                (foreignAgree || candidate.source == LyricsSource.YOUTUBE_CAPTIONS && foreign.isNotEmpty())
            ) return true
        }

        // With no same-script source left to compare with, the candidate stands.
        if (others.isEmpty()) return false
        val fits = others.map { overlap(mine, it) }
        // fits is non-empty here because others is not empty. Captions must reach 0.25 overlap
        // with at least one source.
        if (candidate.source == LyricsSource.YOUTUBE_CAPTIONS) return fits.max() < 0.25

        // Two other sources agree with each other and none agrees with this one.
        val othersAgree = others.indices.any { i ->
            (i + 1 until others.size).any { j -> overlap(others[i], others[j]) >= 0.5 }
        }
        // For example, fits of 0.10 and 0.15, with the two others overlapping 0.6, returns true.
        return othersAgree && fits.all { it < 0.2 }
    }

    /** Distinct words of two or more characters; each CJK character counts as a word of its own. */
    internal fun tokens(lyrics: Lyrics): Set<String> {
        val text = when (lyrics) {
            is Lyrics.Plain -> lyrics.text
            is Lyrics.Synced -> lyrics.lines.joinToString("\n") { it.text }
        }.lowercase()

        // Words of one character are dropped by flush, so "a" and "I" never count.
        val out = HashSet<String>()
        val word = StringBuilder()
        fun flush() { if (word.length >= 2) out += word.toString(); word.clear() }

        for (c in text) {
            when {
                // Each CJK character flushes the pending word and is added on its own.
                c.isCjk() -> { flush(); out += c.toString() }
                // Apostrophes and combining marks stay inside a word, so "i'm" and "don't" remain
                // single tokens.
                c.isLetterOrDigit() || c == '\'' || c.isMark() -> word.append(c)
                else -> flush()
            }
        }
        // Flushes the word still pending at the end of the text.
        flush()
        return out
    }

    /** The share of the smaller set held by the larger. */
    internal fun overlap(a: Set<String>, b: Set<String>): Double {
        // An empty set overlaps nothing, which also avoids dividing by zero.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val (small, large) = if (a.size <= b.size) a to b else b to a
        // For example, {x, y} against {x, y, z, w} gives 2 / 2 = 1.0, because only the smaller
        // set's size divides.
        return small.count { it in large }.toDouble() / small.size
    }

    /** Combining marks belong to the letter they sit on. */
    private fun Char.isMark(): Boolean = when (Character.getType(this)) {
        Character.NON_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt() -> true
        else -> false
    }

    /**
     * Ideographs plus the kana and Hangul syllable blocks.
     */
    private fun Char.isCjk(): Boolean = Character.isIdeographic(code) || when (Character.UnicodeBlock.of(this)) {
        Character.UnicodeBlock.HIRAGANA, Character.UnicodeBlock.KATAKANA,
        Character.UnicodeBlock.HANGUL_SYLLABLES -> true
        else -> false
    }

    /**
     * A token counts when its first character is below U+0250. Half or more of the tokens must
     * count.
     */
    private fun isLatin(tokens: Set<String>): Boolean =
        tokens.count { it[0].code < 0x250 } * 2 >= tokens.size

    /** Enough common English words, and a large enough share of them, to read as English. */
    internal fun readsEnglish(tokens: Set<String>): Boolean {
        val words = tokens.count { it in ENGLISH }
        // Needs at least six common words that make up at least 12% of the tokens. For example, 6
        // of 50 passes (600 ≥ 600) and 7 of 60 fails (700 < 720).
        return words >= 6 && words * 100 >= tokens.size * 12
    }

    /**
     * The offset between two providers' timings: the median difference of their matched lines,
     * or null when the differences spread too far around it to be one offset.
     */
    internal fun shiftBetween(target: Lyrics.Synced, reference: Lyrics.Synced): Long? {
        val diffs = matchedDiffs(target, reference) ?: return null
        // A diff is the reference start minus the target start, so a positive median means the
        // reference runs later.
        val middle = median(diffs)
        // For example, diffs 900, 1000, 1050, 1100 and 5000 have a median of 1050. Their
        // deviations 150, 50, 0, 50 and 3950 have a median of 50, so one stray line does not block
        // the 1050 result.
        return middle.takeIf { median(diffs.map { d -> abs(d - middle) }) <= MAX_SPREAD_MS }
    }

    /**
     * Start time differences of the lines both providers share, matched in order, or null when
     * too few lines match.
     */
    private fun matchedDiffs(target: Lyrics.Synced, reference: Lyrics.Synced): List<Long>? {
        val theirs = reference.lines.map { key(it.text) to it.startMs }
        val diffs = ArrayList<Long>()
        var from = 0
        for (mine in target.lines) {
            val k = key(mine.text)
            // Keys under four characters, such as "oh", match too easily to be used.
            if (k.length < 4) continue
            // Looks only eight reference lines ahead of the last match. Reference lines passed
            // over are never revisited, so matches stay in order.
            val at = (from until minOf(theirs.size, from + 8)).firstOrNull { theirs[it].first == k }
                ?: continue
            diffs += theirs[at].second - mine.startMs
            from = at + 1
        }
        // For example, 30 target lines need 8 matches, since 7 * 4 = 28 < 30.
        return diffs.takeIf { it.size >= MIN_MATCHED && it.size * 4 >= target.lines.size }
    }

    /** How far the matched lines spread around their median offset. */
    internal fun spreadAgainst(target: Lyrics.Synced, reference: Lyrics.Synced): Long? =
        matchedDiffs(target, reference)?.let { diffs -> median(diffs.map { abs(it - median(diffs)) }) }

    /**
     * Whether a result's word timing can be believed: it is timed against this cut, few of its
     * lines have malformed words, and it lines up with at least one other provider timed against
     * the same cut.
     */
    fun wordsTrusted(chosen: Lyrics.Synced, references: List<Lyrics.Synced>, durationMs: Long): Boolean {
        // A recording length that is far from the playing length disqualifies word timing
        // outright. A zero or unknown length does not.
        if (durationMs > 0L && chosen.recordingMs > 0L &&
            abs(chosen.recordingMs - durationMs) > WORD_CUT_MS
        ) return false

        val worded = chosen.lines.filter { it.wordSynced && it.words.size >= 2 }
        // With no multi-word synced lines, there is no word timing to doubt.
        if (worded.isEmpty()) return true

        // More than three in ten lines with malformed words.
        val shaky = worded.count(::wordsShaky)
        // For example, 4 shaky lines out of 10 is rejected (40 > 30), and 3 out of 10 passes.
        if (shaky * 10 > worded.size * 3) return false

        // References that report no recording length, or any reference when the song length is
        // unknown, are kept as the same cut.
        val sameCut = references.filter {
            !(durationMs > 0L && it.recordingMs > 0L && abs(it.recordingMs - durationMs) > ANCHOR_MS)
        }
        val spreads = sameCut.mapNotNull { spreadAgainst(chosen, it) }
        // With nothing to compare against, the timing is accepted. Otherwise one close reference
        // is enough.
        if (spreads.isNotEmpty() && spreads.none { it <= WORD_SPREAD_MS }) return false
        return true
    }

    /** Words that run backwards, are all exactly as long, or hold far too long before the last. */
    private fun wordsShaky(line: LyricLine): Boolean {
        val w = line.words

        // A word counts as backwards only when it starts more than OUT_OF_ORDER_MS before the
        // previous word.
        if ((1 until w.size).any { w[it].startMs < w[it - 1].startMs - OUT_OF_ORDER_MS }) return true

        // Uniform lengths are tested only from three words up, because two words could match by
        // chance.
        if (w.size >= 3) {
            val lengths = w.map { it.endMs - it.startMs }
            if (lengths.max() - lengths.min() <= EVEN_MS) return true
        }

        // The last word of a line is allowed to be held long.
        if (w.dropLast(1).any { it.endMs - it.startMs > LONG_WORD_MS }) return true
        return false
    }

    /** Drops word timing, spreading each word-synced line's words evenly over the line. */
    fun asLines(lyrics: Lyrics.Synced): Lyrics.Synced = lyrics.copy(
        lines = lyrics.lines.map { l ->
            if (!l.wordSynced) l else l.copy(
                words = LrcParser.spreadWords(l.text, l.startMs, l.endMs),
                wordSynced = false,
            )
        },
    )

    /**
     * The offset to apply to a result, read off other providers timed against the same cut, or
     * zero when they do not agree on one.
     */
    fun autoOffset(chosen: Lyrics.Synced, references: List<Lyrics.Synced>, durationMs: Long): Long {
        // An offset is only computed when the song length is known.
        if (durationMs <= 0L) return 0L

        // Timed against a recording of the playing length.
        fun anchored(l: Lyrics.Synced) =
            l.recordingMs > 0L && abs(l.recordingMs - durationMs) <= ANCHOR_MS
        // Only references timed against a recording close to the playing length get a vote.
        val votes = references.filter(::anchored).mapNotNull { shiftBetween(chosen, it) }
        if (votes.isEmpty()) return 0L
        val shift = median(votes)
        // Shifts under 700 ms or over 10000 ms are left alone.
        if (abs(shift) < MIN_SHIFT_MS || abs(shift) > MAX_SHIFT_MS) return 0L
        // A majority has to agree, and two of them when the result itself claims this cut.
        val agreeing = votes.count { abs(it - shift) <= 400 }
        // For example, votes of 1200, 1250 and 3000 give a median of 1250 with two agreeing votes.
        // That is a majority of three and meets the two needed when the chosen result is anchored.
        if (agreeing * 2 <= votes.size || agreeing < if (anchored(chosen)) 2 else 1) return 0L
        // The vote is the reference minus the chosen timing, so its negation is returned.
        return -shift
    }

    /**
     * Even-sized lists average the two middle values with integer division. Every caller in this
     * object passes a non-empty list.
     */
    private fun median(values: List<Long>): Long {
        val sorted = values.sorted()
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
    }

    /** Whether a result's title names the song asked about. Only a clear miss returns false. */
    fun sameTitle(want: String, got: String?): Boolean {
        // A missing title gives no evidence of a mismatch.
        if (got == null) return true
        val a = titleKey(want)
        val b = titleKey(got)
        // Containment after the keys are normalised, so "Song (Remastered)" matches "Song".
        if (a.isEmpty() || b.isEmpty() || a.contains(b) || b.contains(a)) return true
        // Titles in different scripts cannot be compared.
        if (a.latinText() != b.latinText()) return true
        // Word sets come from the full titles, including any bracketed text that titleKey removed.
        val wa = words(want)
        val wb = words(got)
        // Needs half of the smaller title's words to appear in the other.
        return wa.isEmpty() || wb.isEmpty() || overlap(wa, wb) >= 0.5
    }

    /** The words of a title. */
    private fun words(s: String): Set<String> =
        looseText(s).split(' ').filter { it.length >= 2 }.toSet()

    /** Whether a result's artist names the artist asked about. Only a clear miss returns false. */
    fun sameArtist(want: String, got: String?): Boolean {
        // Missing or very short names give no evidence of a mismatch.
        if (got == null) return true
        val a = looseKey(want)
        if (a.length < 2) return true

        // Any name in a list of credits will do.
        val names = got.split(Regex("\\s*(?:,|&|/|;|\\bfeat\\.?|\\bft\\.?|\\bx\\b|\\band\\b|、)\\s*", RegexOption.IGNORE_CASE))
            .map { looseKey(it) }.filter { it.length >= 2 }
        // A credit made only of separators gives nothing to compare, so it is accepted.
        if (names.isEmpty()) return true
        // For example, "Alpha feat. Beta" splits into "alpha" and "beta", and either containing
        // the wanted name is a match.
        if (names.any { it.contains(a) || a.contains(it) }) return true

        // A miss only counts between names in the same script.
        return names.none { it.latinText() == a.latinText() }
    }

    /**
     * Removes bracketed parts and any trailing featuring credit before reducing the title to a
     * key.
     */
    private fun titleKey(s: String): String =
        looseKey(
            s.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "")
                .replace(Regex("\\s+(?:feat\\.?|ft\\.?|featuring)\\s.*$", RegexOption.IGNORE_CASE), ""),
        )

    /**
     * looseText reduced to letters and digits only, so spacing and punctuation are ignored.
     */
    private fun looseKey(s: String): String =
        looseText(s).filter(Char::isLetterOrDigit)

    /** Lowercased, accents stripped, everything but letters and digits turned into spaces. */
    private fun looseText(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .map { if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("").trim()

    /**
     * Half or more characters below U+0250. An empty string counts as true.
     */
    private fun String.latinText(): Boolean = count { it.code < 0x250 } * 2 >= length

    /**
     * For example, "Don't stop!" becomes "dontstop". Accents are kept, unlike in looseKey.
     */
    private fun key(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }
}

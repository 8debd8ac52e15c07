/*
 * Cuts a line into runs of Hangul syllables, Han characters and everything else, and romanizes
 * each run with its own converter. It then strips marks and collapses whitespace. The two ICU
 * transliterators are built lazily, once, and shared by every call. lines fixes the Japanese flag
 * for the whole song before calling romanize on each line.
 */
package com.drameto.data.lyrics

import android.icu.text.Transliterator
import java.text.Normalizer

/**
 * Phonetic romanization for lyric lines, on-device. Han characters are read with
 * ICU Han-Latin, Hangul syllables go through [Hangul], and every other script goes
 * through ICU Any-Latin; all results are folded to plain ASCII Latin.
 *
 * Returns null for a line with no non-Latin letter, or when romanizing changes
 * nothing, so there is nothing to show.
 */
object Romanizer {

    /**
     * runCatching turns an id that ICU cannot build into null instead of an exception.
     */
    private fun create(id: String): Transliterator? = runCatching { Transliterator.getInstance(id) }.getOrNull()
    private val any: Transliterator? by lazy { create("Any-Latin; Latin-ASCII") }
    private val han: Transliterator? by lazy { create("Han-Latin; Latin-ASCII") }

    /**
     * Only the Any-Latin transliterator is checked; a missing Han-Latin one just leaves Han runs
     * unchanged through transliterate.
     */
    val available: Boolean get() = any != null

    /**
     * Romanize a song's lyric lines. Whether the song is Japanese is decided once per
     * song: when any line carries hiragana/katakana, Han runs are left as they are
     * instead of being read with Han-Latin.
     */
    fun lines(texts: List<String>): List<String?> {
        if (!available) return texts.map { null }
        val japanese = texts.any { text -> text.any { isKana(it) } }
        return texts.map { romanize(it, japanese) }
    }

    fun romanize(text: String, japanese: Boolean = text.any { isKana(it) }): String? {
        // A line of only Latin letters, digits and punctuation returns null without any
        // transliteration.
        if (text.none { needsIt(it) }) return null
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val kind = kindOf(text[i])
            var j = i
            // j advances while the kind stays the same, so "서울ABC" splits into the HANGUL run "서울"
            // and the OTHER run "ABC".
            while (j < text.length && kindOf(text[j]) == kind) j++
            val run = text.substring(i, j)
            out.append(
                when (kind) {
                    // Padding Han readings with spaces keeps them apart from neighbouring runs;
                    // the extra spaces collapse at the regex step.
                    HAN -> if (japanese) run else " ${transliterate(han, run)} "
                    HANGUL -> Hangul.romanize(run)
                    else -> transliterate(any, run)
                },
            )
            i = j
        }
        val result = plain(out.toString()).replace(Regex("\\s+"), " ").trim()
        // A result equal to the trimmed input is dropped, as when the transliterator passes a run
        // through unchanged.
        return result.takeIf { it.isNotEmpty() && it != text.trim() }
    }

    /**
     * Strips diacritics from transliterated text: decomposes to NFD, drops combining
     * and enclosing marks, turns the modifier letters ʰ ʷ ʸ into h, w, y and drops the
     * other modifier letters, removes the dotted circle placeholder, then recomposes
     * to NFC.
     */
    internal fun plain(s: String): String {
        val out = StringBuilder(s.length)
        val stripped = Normalizer.normalize(s, Normalizer.Form.NFD)
        for (c in stripped) {
            when (Character.getType(c)) {
                Character.NON_SPACING_MARK.toInt(),
                Character.COMBINING_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt() -> Unit
                // Modifier letters other than these three match no branch and are dropped.
                Character.MODIFIER_LETTER.toInt() -> when (c) {
                    'ʰ' -> out.append('h')
                    'ʷ' -> out.append('w')
                    'ʸ' -> out.append('y')
                }
                else -> if (c != '◌') out.append(c)
            }
        }
        return Normalizer.normalize(out, Normalizer.Form.NFC)
    }

    private const val OTHER = 0
    private const val HAN = 1
    private const val HANGUL = 2

    /**
     * A null transliterator returns the run as it is.
     */
    private fun transliterate(t: Transliterator?, s: String): String = t?.transliterate(s) ?: s

    private fun needsIt(c: Char): Boolean =
        c.isLetter() && Character.UnicodeScript.of(c.code) != Character.UnicodeScript.LATIN

    private fun isKana(c: Char): Boolean =
        Character.UnicodeScript.of(c.code).let { it == Character.UnicodeScript.HIRAGANA || it == Character.UnicodeScript.KATAKANA }

    private fun kindOf(c: Char): Int = when {
        // This range covers only precomposed syllables; standalone jamo fall to OTHER and go
        // through Any-Latin.
        c in '가'..'힣' -> HANGUL
        Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN -> HAN
        else -> OTHER
    }
}

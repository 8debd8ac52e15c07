/*
 * Strips what video titles and channel names add around a song's own title and artist, so lyric
 * services asked by title and artist find the song: "(Official Video)", "[Lyrics]", "HD", featuring
 * credits, an "Artist - " prefix that repeats the artist, and " - Topic" or "VEVO" on channels.
 * Version words such as "Live", "Remix" or "Acoustic" stay, since they name another recording.
 */
package com.drameto.data.lyrics

/** Cleans a track's title and artist for lyric lookups. */
object TrackNameCleaner {

    /** The cleaned pair; never null, possibly empty when nothing was given. */
    data class Cleaned(val title: String, val artist: String)

    /** Words that, alone in brackets or after a dash, only describe the upload. */
    private val NOISE = Regex(
        "(?:official\\s*)?(?:music\\s*|lyric\\s*|lyrics\\s*|audio\\s*|hd\\s*|4k\\s*)?" +
            "(?:video|audio|visuali[sz]er|lyrics?|mv|m/v|clip)(?:\\s*(?:hd|4k|hq))?|" +
            "official|hd|hq|4k|explicit|clean|" +
            "(?:\\d{4}\\s*)?remaster(?:ed)?(?:\\s*\\d{4})?(?:\\s*version)?|" +
            "(?:with\\s*)?lyrics?|audio\\s*only|color\\s*coded(?:\\s*lyrics)?",
        RegexOption.IGNORE_CASE,
    )

    /** A bracketed part: ( ), [ ], or the full-width 【 】. */
    private val BRACKETED = Regex("\\s*[(\\[【]([^)\\]】]*)[)\\]】]")

    /** A featuring credit in a title, bracketed or not, up to the end or the next bracket. */
    private val FEAT_IN_TITLE = Regex(
        "\\s*[(\\[]\\s*(?:feat\\.?|ft\\.?|featuring|with)\\s[^)\\]]*[)\\]]|\\s+(?:feat\\.?|ft\\.?|featuring)\\s[^(\\[]*?(?=\\s+[-–—|]\\s+|[(\\[]|$)",
        RegexOption.IGNORE_CASE,
    )

    /** A featuring credit in an artist name, to the end. */
    private val FEAT_IN_ARTIST = Regex("\\s+(?:feat\\.?|ft\\.?|featuring)\\s.*$", RegexOption.IGNORE_CASE)

    /** Channel suffixes YouTube adds: "Artist - Topic", "ArtistVEVO", "Artist Official". */
    private val CHANNEL = Regex("(?:\\s+-\\s+topic|\\s*vevo|\\s+official(?:\\s+channel)?)$", RegexOption.IGNORE_CASE)

    private val SPACES = Regex("\\s+")

    /** Separators between an artist and a title in a video title: " - ", " – ", " — ", " | ". */
    private val DASH = Regex("\\s+[-–—|]\\s+")

    fun clean(title: String?, artist: String?): Cleaned {
        val a = cleanArtist(artist.orEmpty())
        return Cleaned(cleanTitle(title.orEmpty(), a), a)
    }

    private fun cleanArtist(artist: String): String {
        val cut = artist.trim().replace(FEAT_IN_ARTIST, "").replace(CHANNEL, "")
        return cut.replace(SPACES, " ").trim().ifEmpty { artist.trim() }
    }

    private fun cleanTitle(title: String, artist: String): String {
        var t = title.trim()
        // Bracketed parts that are only upload noise go; anything else (Live, Remix) stays.
        t = BRACKETED.replace(t) { m -> if (m.groupValues[1].trim().matches(NOISE)) "" else m.value }
        t = t.replace(FEAT_IN_TITLE, "")
        // "Artist - Title": the prefix goes when it names the artist; a trailing "- Official
        // Video" style part goes too.
        val parts = t.split(DASH)
        if (parts.size >= 2) {
            val head = parts.first().trim()
            val rest = parts.drop(1)
            t = if (artist.isNotEmpty() && sameName(head, artist)) rest.joinToString(" - ") else parts.joinToString(" - ")
            val tail = t.split(DASH)
            if (tail.size >= 2 && tail.last().trim().matches(NOISE)) t = tail.dropLast(1).joinToString(" - ")
        }
        t = t.replace(SPACES, " ").trim().trim('-', '|', '–', '—').trim()
        // Cleaning never leaves the title empty: the original stands then.
        return t.ifEmpty { title.replace(SPACES, " ").trim() }
    }

    /** Case and punctuation aside, whether two names are the same. */
    private fun sameName(a: String, b: String): Boolean =
        key(a).isNotEmpty() && key(a) == key(b)

    private fun key(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}

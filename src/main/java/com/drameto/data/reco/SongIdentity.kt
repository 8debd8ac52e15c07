/*
 * Decides whether two Song records are the same song and uses that rule to deduplicate lists.
 * titleKey reduces a title to a bare lowercase key by removing bracketed asides, featuring tails,
 * upload words and, in dash-split titles, the piece that names the artist. sameSong needs equal
 * non-empty keys plus one more signal. distinct sorts candidates so the preferred copy under each
 * key is checked first, then keeps only songs that match nothing already accepted or known.
 */
package com.drameto.data.reco

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.data.model.durationMillis
import java.text.Normalizer
import kotlin.math.abs

/**
 * The one shared notion of "is this the same song".
 */
object SongIdentity {

    /** A title to its name: drop the parentheticals and the upload noise. */
    fun titleKey(song: Song): String = titleKey(song.title, song.artist)

    /**
     * Example: title "Adele - Hello (Official Video)" with artist "Adele", assuming the
     * main-artist name folds to "adele". The split gives two named pieces, and one matches the
     * artist, so "Hello (Official Video)" is kept. Removing the brackets and folding then gives
     * "hello".
     */
    fun titleKey(title: String, artist: String): String {
        // NFKD plus mark removal makes accented letters compare like plain ones, so "é" becomes
        // "e".
        val asciiTitle = Normalizer.normalize(title, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
        // An upload title split by dashes may carry the credited artist as a piece of its own.
        // With several named pieces, keep the first one that is not the artist; failing that,
        // keep the second piece.
        val pieces = asciiTitle.split(DASH)
        val titlePiece = if (pieces.size < 2) asciiTitle else {
            val credited = HiddenList.mainArtist(artist).foldName()
            val named = pieces.filter {
                it.replace(DRESSING, " ").replace(UPLOAD_WORDS, " ").foldName().isNotEmpty() &&
                        // A piece that is nothing but version words is a remix credit, not a title.
                        !it.trim().matches(VERSION_ONLY)
            }
            when {
                // When no piece has a real name, the first raw piece is used so the key is not
                // built from nothing.
                named.size <= 1 -> named.firstOrNull() ?: pieces.first()
                named.any { it.foldName() == credited } -> named.firstOrNull { it.foldName() != credited } ?: named[1]
                else -> named[1]
            }
        }
        // Brackets are removed before FEATURING runs, so a "(feat. X)" aside disappears entirely.
        // FEATURING itself cuts from the credit word to the end of the string.
        return titlePiece
            .replace(DRESSING, " ")
            .replace(FEATURING, "")
            .replace(UPLOAD_WORDS, " ")
            .foldName()
    }

    /** "(Acoustic)" is not the same song as the studio version. */
    fun isVersion(song: Song): Boolean {
        // The asides are every bracket's inner text plus every dash piece after the first, so
        // words in the leading piece never mark a version.
        val asides = DRESSING.findAll(song.title).map { it.groupValues[1] } +
            song.title.split(DASH).drop(1)
        return asides.any { VERSION.containsMatchIn(it) }
    }

    /**
     * The shared rule. Same title alone is NOT enough (two artists can share a title): a matching
     * title key also needs the same artist, a credit of one artist in the other's title, a version
     * on either side, or lengths that agree.
     */
    fun sameSong(a: Song, b: Song): Boolean {
        // The same videoId counts as a match even when the titles differ.
        if (a.videoId == b.videoId) return true
        // Empty keys never match, so nameless songs are not merged with one another.
        val sameTitle = titleKey(a).let { it.isNotEmpty() && it == titleKey(b) }
        if (!sameTitle) return false
        if (artistKey(a) == artistKey(b)) return true

        // A video often credits the real artist in its TITLE while its channel is somebody else.
        if (credits(a, b) || credits(b, a)) return true

        // A version sharing the title key counts as the same song.
        if (isVersion(a) || isVersion(b)) return true

        // Two different artists, same title: the same song only if both lengths are known and agree.
        val da = a.durationText.durationMillis()
        val db = b.durationText.durationMillis()
        // Example: 3:30 against 3:35 is a 5000 ms difference, within the limit, so they match. A
        // non-positive length counts as unknown and gives false.
        return da > 0 && db > 0 && abs(da - db) <= SAME_LENGTH_MS
    }

    /**
     * Keep one of each song, preferring a non-video copy, then the original over a version, then
     * the earlier candidate.
     *
     * @param known songs already on offer elsewhere (the rest of a shelf), so a suggestion that
     * repeats something already shown is dropped rather than shown twice.
     */
    fun distinct(candidates: List<Song>, known: List<Song> = emptyList()): List<Song> {
        // This maps each title key to the songs accepted so far. Known songs seed it, so
        // candidates that repeat them are dropped, but the known songs themselves are never
        // returned.
        val seen = HashMap<String, MutableList<Song>>()
        known.forEach { seen.getOrPut(titleKey(it)) { mutableListOf() }.add(it) }

        // Sorting puts the non-video original with the lowest index first within each key, so that
        // copy is accepted and later equivalents are rejected.
        val ordered = candidates
            .withIndex()
            // Group by title key, then put the preferred copy of each song first.
            .sortedWith(
                compareBy<IndexedValue<Song>> { titleKey(it.value) }
                    .thenBy { if (it.value.isVideo) 1 else 0 }   // non-video copies first
                    .thenBy { if (isVersion(it.value)) 1 else 0 } // originals before versions
                    .thenBy { it.index },
            )

        val keep = HashSet<Int>()
        for ((index, song) in ordered) {
            // A song with no usable name gets no dedup key at all, so it is kept rather than
            // being collided with every other nameless song.
            if (titleKey(song).isEmpty()) { keep.add(index); continue }

            // Only the bucket for the same key is compared. Same-key songs by different artists
            // can still fail sameSong, and then both are kept.
            if (seen[titleKey(song)].orEmpty().none { sameSong(it, song) }) {
                seen.getOrPut(titleKey(song)) { mutableListOf() }.add(song)
                keep.add(index)
            }
        }
        // The result keeps the original candidate order, not the sorted order.
        return candidates.filterIndexed { index, _ -> index in keep }
    }

    private fun artistKey(song: Song) = HiddenList.mainArtist(song.artist).foldName()

    /**
     * This is true when the track's artist appears inside the upload's folded title, for example
     * "adele" in "Adele - Hello".
     */
    private fun credits(track: Song, upload: Song): Boolean {
        val artist = artistKey(track)
        // Short names ("K") would match everything.
        return artist.length >= 4 && upload.title.foldName().contains(artist)
    }

    /**
     * Everything except letters and digits is dropped, so "Don't Stop!" becomes "dontstop".
     */
    private fun String.foldName(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .filter { it.isLetterOrDigit() }

    /**
     * Group 1 captures the text inside round, square or 【】 brackets; isVersion reads it.
     */
    private val DRESSING = Regex("""\s*[(\[【]([^)\]】]*)[)\]】]""")

    /**
     * Standalone four-digit numbers are also removed from titles.
     */
    private val UPLOAD_WORDS = Regex(
        """\b(official|music|lyric|lyrics|lyrical|video|audio|visuali[sz]er|hd|hq|4k|full|song|mv|m/v|clip|explicit|clean|version|remaster(ed)?|\d{4})\b""",
        RegexOption.IGNORE_CASE,
    )

    private val FEATURING = Regex("""\s+(feat\.?|ft\.?|featuring|with|prod\.?)\s+.*$""", RegexOption.IGNORE_CASE)

    /**
     * Word boundaries keep "mix" from matching inside "mixture".
     */
    private val VERSION = Regex(
        """\b(live|remix|mix|edit|cover|acoustic|unplugged|slowed|reverb|sped\s*up|speed\s*up|nightcore|lofi|lo-fi|karaoke|instrumental|8d|bass\s*boosted|mashup|reprise|demo|version|rendition|tribute|piano|orchestral)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Separators between the pieces of an upload title. */
    private val DASH = Regex("""\s+[-–—|]\s+""")

    /** Largest length difference still counted as the same recording. */
    private const val SAME_LENGTH_MS: Long = 6_000

    /** A piece made of nothing but version words. */
    private val VERSION_ONLY = Regex(
        """(?i)(live|remix|slowed|reverb|sped up|acoustic|cover|lofi|lo-fi|instrumental|karaoke)(\s*[+&]\s*\w+)*""",
    )
}

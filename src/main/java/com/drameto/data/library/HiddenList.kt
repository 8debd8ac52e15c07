/*
 * Filters songs, play records and home shelves against a set of hidden video ids and hidden
 * artists. The lookup sets are built lazily from the two lists on first use and reused for every
 * later check on the same instance. An artist check tries the browse id first, then the whole
 * normalized name, then each piece that artistNames splits out of the name. Every filter returns
 * its input list unchanged when nothing is hidden.
 */
package com.drameto.data.library

import com.drameto.data.history.PlayRecord
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.Song

/**
 * Read-only matching over the hidden songs/artists. Artist names from YTM rails are multi-artist
 * lines like "A, B" or "A & B", so the check splits them and matches any whole piece against the
 * normalized hidden artist names.
 */
data class HiddenList(val songs: List<HiddenSong> = emptyList(), val artists: List<HiddenArtist> = emptyList()) {
    val isEmpty: Boolean get() = songs.isEmpty() && artists.isEmpty()
    private val songIds by lazy { songs.mapTo(HashSet()) { it.videoId } }
    /**
     * Hidden artists without a browseId add nothing here and can match only by name.
     */
    private val artistIds by lazy { artists.mapNotNullTo(HashSet()) { it.browseId } }
    private val artistKeys by lazy { artists.mapTo(HashSet()) { it.key } }

    fun hidesSong(videoId: String?): Boolean = videoId != null && videoId in songIds

    fun hidesArtist(artist: String?, artistId: String? = null): Boolean {
        if (artists.isEmpty()) return false
        // A browse id match hides the item even when the artist name is blank or missing.
        if (artistId != null && artistId in artistIds) return true
        if (artist.isNullOrBlank()) return false
        val key = normalize(artist)
        if (key in artistKeys) return true
        // For example, "A x B, C" yields "A x B", "C", "A" and "B", and any one of those matching
        // a key hides the item.
        return artistNames(artist).any { normalize(it) in artistKeys }
    }

    fun hides(videoId: String?, artist: String?, artistId: String? = null): Boolean =
        hidesSong(videoId) || hidesArtist(artist, artistId)

    fun hides(song: Song): Boolean = hides(song.videoId, song.artist, song.artistId)

    fun songs(list: List<Song>): List<Song> = if (isEmpty) list else list.filterNot { hides(it) }

    /**
     * Play records pass no artist id, so hidden artists are matched by name only.
     */
    fun records(list: List<PlayRecord>): List<PlayRecord> =
        if (isEmpty) list else list.filterNot { hides(it.videoId, it.artist) }

    /** Recommendation shelves with every item by a hidden artist (or of a hidden song) removed; shelves left empty are dropped. */
    fun shelves(list: List<HomeShelf>): List<HomeShelf> {
        if (isEmpty) return list
        return list.mapNotNull { shelf ->
            val kept = shelf.items.filterNot { item ->
                // Only items that play a song (videoId without browseId) are matched; browse
                // tiles may carry a videoId too and must not be removed by it.
                item.videoId != null && item.browseId == null &&
                    hides(item.videoId, InnertubeParser.artistFromSubtitle(item.subtitle))
            }
            when {
                // Returns the original shelf instance when no item was removed, so no copy is
                // made.
                kept.size == shelf.items.size -> shelf
                // A shelf whose items were all hidden is dropped from the result.
                kept.isEmpty() -> null
                else -> shelf.copy(items = kept)
            }
        }
    }

    companion object {
        val EMPTY = HiddenList()

        // "Artist A, Artist B", "A · B", "A feat. B", "A ft. B", "A featuring B"
        private val LIST = Regex("""\s*(?:,|·|\s\(?feat\.?\s|\s\(?ft\.\s|\s\(?featuring\s)\s*""", RegexOption.IGNORE_CASE)
        private val AMP = Regex("""\s*&\s*""")

        // "A x B", "A and B", "A with B"
        private val LOOSE = Regex("""\s+(?:x|and|with)\s+""", RegexOption.IGNORE_CASE)

        /** Splits "Eminem feat. Rihanna & Adele" into [Eminem, Rihanna & Adele, Rihanna, Adele]. */
        fun artistNames(line: String): List<String> {
            // Trimming ')' drops the bracket left by "A (feat. B)", so "B)" becomes "B".
            val parts = line.split(LIST).map { it.trim().trimEnd(')') }.filter { it.isNotBlank() }
            val amp = parts.flatMap { p -> p.split(AMP) }
            val loose = amp.flatMap { p -> p.split(LOOSE) }
            // Keeps the unsplit pieces as well, so a hidden name such as "Rihanna & Adele" still
            // matches as a whole.
            return (parts + amp + loose).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        }

        /** The first (lead) artist of a line. */
        fun mainArtist(line: String): String =
            line.substringBefore(",").substringBefore(" & ").substringBefore(" feat")
                .substringBefore(" ft.").substringBefore(" x ").trim()

        /**
         * Lookups compare this form against HiddenArtist.key, so a key matches only if it uses the
         * same form. For example, "  The   Beatles " becomes "beatles".
         */
        fun normalize(name: String): String =
            name.trim().lowercase().replace(Regex("""\s+"""), " ")
                .removePrefix("the ")
    }
}

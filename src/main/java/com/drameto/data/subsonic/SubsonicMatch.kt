/*
 * Builds search queries for a song, turns the songs in a Subsonic `search3` result into
 * candidates, and picks the best-quality candidate whose metadata matches the song. The expected
 * flow is queries, then parse on each returned result, then pick over the collected candidates.
 * The `LOSSLESS` set is shared by the `Candidate.lossless` check, which drives the first ranking
 * key in pick.
 */
package com.drameto.data.subsonic

import com.drameto.data.lossless.CatalogIdentity
import com.drameto.data.model.Song
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Search query and match logic for Subsonic `search3` results.
 */
object SubsonicMatch {

    /** Lossless file types, matched against the `suffix` field. */
    private val LOSSLESS = setOf("flac", "alac", "wav")

    /**
     * Ordered search queries for one song: the raw "title artist" and title forms first,
     * then punctuation-stripped forms, ending with the primary artist only. Blank and
     * duplicate queries are dropped.
     */
    fun queries(song: Song): List<String> {
        // split always returns at least one element, so first() cannot throw; "A & B feat. C"
        // yields "A", and an artist with no separator is kept whole.
        val primaryArtist = song.artist
            .split(Regex("""\s*(?:,|&|;)\s*|\s+(?:feat\.?|ft\.?|featuring)\s+""", RegexOption.IGNORE_CASE))
            .first()
        // distinct keeps the first occurrence, so order is preserved and redundant forms drop out,
        // e.g. plain(title) for a title without punctuation, or the primary-artist form for a
        // single artist.
        return listOf(
            "${song.title} ${song.artist}",
            song.title,
            plain("${song.title} ${song.artist}"),
            plain(song.title),
            plain("${song.title} $primaryArtist"),
        )
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Parses the songs of a `search3` result into candidates, reading the
     * `bitRate`/`bitDepth`/`samplingRate`/`suffix` fields. Entries without an id are skipped.
     */
    fun parse(searchResult3: JsonObject): List<Candidate> {
        // A missing `song` key gives null and falls through to an empty list.
        val raw = searchResult3["song"]
        val songs: List<JsonElement> = when (raw) {
            is JsonArray -> raw
            is JsonObject -> listOf(raw) // a single match may not be wrapped in an array
            else -> emptyList()
        }
        return songs.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // Missing or non-numeric numeric fields become null, and a missing duration becomes 0
            // ms; 215 seconds becomes 215000.
            Candidate(
                id = obj["id"].str() ?: return@mapNotNull null,
                title = obj["title"].str().orEmpty(),
                artist = obj["artist"].str().orEmpty(),
                album = obj["album"].str(),
                // duration is reported in seconds
                durationMs = (obj["duration"].long() ?: 0L) * 1000,
                suffix = obj["suffix"].str(),
                bitRateKbps = obj["bitRate"].int(),
                bitDepth = obj["bitDepth"].int(),
                samplingRate = obj["samplingRate"].int(),
            )
        }
    }

    /**
     * Picks the best candidate that matches [song]'s identity: lossless first, then
     * bit depth × sample rate, then bit rate.
     */
    fun pick(song: Song, durationMs: Long, candidates: List<Candidate>): Candidate? {
        // Album is passed as null for the song, while each candidate's album is forwarded to
        // matches.
        val identity = CatalogIdentity(song.title, song.artist, null, durationMs)
        // compareBy compares keys in order: lossless beats lossy, then 24×96000 = 2304000 beats
        // 16×44100 = 705600, with missing values counted as 0. Long keeps the product from
        // overflowing Int; an empty filtered list returns null.
        return candidates
            .filter { identity.matches(it.title, listOf(it.artist), it.album, it.durationMs) }
            .maxWithOrNull(
                compareBy<Candidate>(
                    { it.lossless },
                    { (it.bitDepth ?: 0).toLong() * (it.samplingRate ?: 0) },
                    { it.bitRateKbps ?: 0 },
                ),
            )
    }

    data class Candidate(
        val id: String,
        val title: String,
        val artist: String,
        val album: String?,
        val durationMs: Long,
        val suffix: String?,
        val bitRateKbps: Int?,
        val bitDepth: Int?,
        val samplingRate: Int?,
    ) {
        /** Lossless when the `suffix` file type is lossless. */
        val lossless: Boolean
            get() {
                // Locale.ROOT makes "FLAC" lowercase the same way on every device locale.
                val type = suffix?.lowercase(Locale.ROOT)
                return type in LOSSLESS ||
                    (type == "m4a" && (bitDepth ?: 0) > 0) // ALAC ships as .m4a
            }
    }

    /**
     * Objects, arrays, absent keys and JSON null all yield null.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull

    private fun JsonElement?.long(): Long? = (this as? JsonPrimitive)?.longOrNull

    /**
     * Each run of characters that are not letters, marks or digits becomes one space, so "Don't
     * Stop (Live)" becomes "Don t Stop Live".
     */
    private fun plain(text: String): String = text.replace(Regex("""[^\p{L}\p{M}\p{N}]+"""), " ").trim()
}

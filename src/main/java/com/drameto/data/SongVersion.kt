/*
 * Finds the audio-only "Song" counterpart of a music video and swaps it in for the video. [of]
 * searches the songs filter by title and artist and takes the first hit that passes [matches].
 * [forRows] runs [of], or an injected finder, concurrently over the flagged rows under one shared
 * deadline. [standIn] first reads the version pair from the watch data, and searches, checking
 * hits with [matchesStandalone], only when that pair offers no song. Every text comparison goes
 * through [key], so case, spacing and punctuation never decide a match.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement

/**
 * Pairs a "Video" result with its audio-only "Song" twin, verified against InnerTube
 * search and watch data.
 */
object SongVersion {

    // Max seconds a standalone song may run longer than its video, and the duration
    // tolerance for an exact title match in [matches].
    private const val SLACK_S = 3

    // A video may also run LONGER than its standalone song: the video cut can carry an
    // intro/skit that the song drops. Asymmetric on purpose: a song longer than its
    // video keeps the SLACK_S rule.
    private const val LONGER_S = 90

    // A title truncated with "..." matches by prefix only if its key keeps at least this
    // many characters, so a short stub can't match by coincidence.
    private const val MIN_CUT = 12

    /**
     * The audio-only "Song" twin of a "Video" result, found by search and verified by
     * title, main artist and duration; null when nothing matches.
     */
    suspend fun of(video: Song): Song? {
        // Integer division to whole seconds: 205_400 ms from durationMs gives wantS 205.
        val wantS = Recommendations.durationMs(video.durationText) / 1000
        // Without a reliable duration the verification can't discriminate.
        if (wantS <= 0 || video.title.isBlank()) return null
        // The full artist string is used here, while [standIn] searches with the main artist only.
        val query = "${video.title} ${video.artist}"
        val page = InnertubeParser.parseSearchPage(Innertube.search(query, SearchFilter.SONGS.params))
        // Only Track and TopTrack rows carry a song, and other row kinds are dropped; search order
        // decides which match wins.
        val hit = page.rows.mapNotNull { (it as? SearchResult.Track)?.song
            ?: (it as? SearchResult.TopTrack)?.song
        }.firstOrNull { matches(video, it, wantS) }
        // Only the id and the video flag change, so the row keeps the video's title, artist and
        // other metadata.
        return hit?.let { video.copy(videoId = it.videoId, isVideo = false) }
    }

    /**
     * One pass over a screen's rows: a "Video" row listed in [videoRows] that has a
     * standalone "Song" twin is replaced by it. Rows without a confident twin, or whose
     * lookup fails or times out, pass through untouched; [find] defaults to [of].
     */
    suspend fun forRows(
        songs: List<Song>,
        videoRows: Set<String>,
        find: suspend (Song) -> Song? = { of(it) },
    ): List<Song> {
        // Nothing is launched and the same list instance is returned.
        if (videoRows.isEmpty()) return songs
        // The four seconds cover all lookups together; on expiry the whole block is cancelled,
        // orEmpty yields an empty map, and every row keeps its video, including rows whose lookups
        // had already finished.
        val swapped = withTimeoutOrNull(4_000) {
            coroutineScope {
                // One failing lookup must not fail the whole pass — that row simply keeps
                // its video.
                songs.filter { it.videoId in videoRows }
                    .map { s ->
                        async {
                            val id = s.videoId
                            try {
                                // Results are keyed by video id; duplicate ids run duplicate
                                // lookups, toMap keeps the last twin, and every row with that id
                                // gets it.
                                id to find(s)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the timeout or a cancelled caller
                                // stops the pass instead of being recorded as a missing twin.
                                throw e
                            } catch (e: Exception) {
                                id to null
                            }
                        }
                    }
                    .map { it.await() }
                    .mapNotNull { (id, twin) -> twin?.let { id to it } }
                    .toMap()
            }
        }.orEmpty()
        // Row order is kept, and rows outside videoRows pass through unchanged.
        return songs.map { swapped[it.videoId] ?: it }
    }

    /**
     * Result of [standIn]. [IsSong] is the positive fact that the item already is the
     * song, kept distinct from [NoMatch] ("nothing found").
     */
    sealed interface Answer {
        data class Found(val song: Song) : Answer
        data object IsSong : Answer
        data object NoMatch : Answer
    }

    /**
     * The song version of [song]: taken from the watch playlist's version pair when it
     * offers one, otherwise found by search and checked with [matchesStandalone].
     */
    suspend fun standIn(
        song: Song,
        next: suspend (String) -> JsonElement = { Innertube.next(it) },
        search: suspend (String) -> List<Song> = ::searchSongs,
    ): Answer {
        val root = next(song.videoId)
        // self is the entry for the requested id and twin is the other half of the pair, which may
        // be null.
        val (self, twin) = InnertubeParser.watchVersions(root, song.videoId) ?: return Answer.NoMatch
        if (!self.isVideo) return Answer.IsSong
        // A twin that is itself a video is not accepted, and the code falls through to the search.
        if (twin != null && !twin.isVideo) return Answer.Found(twin)
        // The watch data may truncate the title with "..."; when the caller's own title
        // extends that stub, use the full title instead.
        val bannerGhost = self.title.trimEnd()
            .removeSuffix("...").removeSuffix("\u2026").trimEnd()
        // Example: a watch title "Midnight Train to..." keys to "midnighttrainto"; the caller's
        // "Midnight Train to Georgia" is longer and starts with it, so named takes the full title.
        val named = if (
            bannerGhost != self.title.trimEnd() &&
            key(song.title).length > key(bannerGhost).length &&
            key(song.title).startsWith(key(bannerGhost))
        ) self.copy(title = song.title) else self
        // When the caller's title didn't extend the stub, the ellipsis is still stripped here, and
        // [matchesStandalone] then falls back to prefix matching.
        val ghost = named.title.trimEnd()
            .removeSuffix("...").removeSuffix("…").trimEnd()
        // Search by the title without the ellipsis and the main artist.
        val key = "$ghost ${Recommendations.mainArtist(named.artist)}"
        val hits = search(key)
        // named is checked rather than song, so duration and artist come from the watch data.
        val hit = hits.firstOrNull { matchesStandalone(named, it) }
        return if (hit != null) Answer.Found(hit) else Answer.NoMatch
    }

    private suspend fun searchSongs(query: String): List<Song> =
        InnertubeParser.parseSearchPage(Innertube.search(query, SearchFilter.SONGS.params))
            .rows.mapNotNull { (it as? SearchResult.Track)?.song ?: (it as? SearchResult.TopTrack)?.song }

    /**
     * The hit must be a different, non-video item with equal title and main-artist keys and a
     * duration within SLACK_S either way: wantS 205 accepts 202 to 208.
     */
    internal fun matches(video: Song, hit: Song, wantS: Long): Boolean =
        hit.videoId != video.videoId &&
            !hit.isVideo &&
            key(hit.title) == key(video.title) &&
            key(Recommendations.mainArtist(hit.artist)) == key(Recommendations.mainArtist(video.artist)) &&
            abs(Recommendations.durationMs(hit.durationText) / 1000 - wantS) <= SLACK_S

    // Search-tail rules: same main artist, the video may be up to [LONGER_S]s longer than
    // the song (or up to [SLACK_S]s shorter), and the title must match by key — or, for a
    // title truncated with "...", by a prefix of at least [MIN_CUT] key characters.
    internal fun matchesStandalone(video: Song, hit: Song): Boolean {
        if (hit.videoId == video.videoId || hit.isVideo) return false
        val wantS = Recommendations.durationMs(video.durationText) / 1000
        val gotS = Recommendations.durationMs(hit.durationText) / 1000
        // Example: gotS 200 admits wantS from 197 to 290; a zero or missing duration on either
        // side rejects the hit.
        if (wantS <= 0 || gotS <= 0 || wantS !in (gotS - SLACK_S)..(gotS + LONGER_S)) return false
        if (key(Recommendations.mainArtist(hit.artist)) != key(Recommendations.mainArtist(video.artist))) return false
        // cut is null when the title has no trailing ellipsis.
        val it = video.title.trimEnd(); val cut = it.removeSuffix("...").removeSuffix("\u2026").takeIf { cut -> cut != it }
        if (cut == null) return key(hit.title) == key(video.title)
        // "midnighttrainto" has 15 characters and qualifies, while a stub like "loveyou" (7)
        // rejects every hit.
        val stub = key(cut).takeIf { stub -> stub.length >= MIN_CUT } ?: return false
        return key(hit.title).startsWith(stub)
    }
    /**
     * "Don't Stop!" becomes "dontstop".
     */
    private fun key(s: String) = s.lowercase().filter(Char::isLetterOrDigit)
}

/*
 * Picks songs to queue after a seed song. `after` hands `resolve` a preferred list from the chosen
 * engine and a YouTube fallback, then strips recently played songs from whichever answer wins. The
 * preferred path fetches engine picks, drops tracks by hidden artists, reorders non-Spotify picks
 * toward library artists, and matches the top picks to playable songs concurrently. Each call
 * reads fresh snapshots of the LibraryStore, History and AppSettings values, and the object holds
 * no state of its own. Errors from the preferred engine become an empty list, while errors from
 * the YouTube fallback reach the caller.
 */
package com.drameto.data.reco

import com.drameto.data.ContentFilter
import com.drameto.data.DebugLog
import com.drameto.data.history.History
import com.drameto.data.history.PlayRecord
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import com.drameto.data.spotify.PlaylistImport
import com.drameto.data.spotify.Spotify

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * What to play after a seed song. The chosen engine (Spotify, JioSaavn or
 * YouTube) supplies picks, which are matched to playable songs; YouTube's
 * own list is the fallback. Songs played in the last few hours are dropped
 * when enough others remain.
 */
object Recommendations {

  /**
   * engine names the source that actually produced songs, so it is YOUTUBE whenever `resolve` used
   * the fallback.
   */
  data class Result(val songs: List<Song>, val engine: Recommender)

  /**
   * Parses an "m:ss" or "h:mm:ss" label into milliseconds; 0 when the label
   * is absent or any part isn't a number.
   */
  internal fun durationMs(text: String?): Long {
    if (text == null) return 0L
    /**
     * The `return 0L` inside map leaves durationMs itself, because map is inline. For example,
     * "3:05" folds to 3*60+5 = 185, giving 185000, and "1:02:03" gives (1*60+2)*60+3 = 3723,
     * giving 3723000.
     */
    val parts = text.split(":").map { it.trim().toLongOrNull() ?: return 0L }
    return parts.fold(0L) { acc, n -> acc * 60 + n } * 1000L
  }

  /**
   * The recent-play filter runs on the final answer, including the YouTube fallback.
   */
  suspend fun after(seed: Song, engine: Recommender): Result =
    resolve(
      engine,
      preferred = {
        val hidden = LibraryStore.hidden.value
        val picks = picks(seed, engine)
        val tracks = picks.tracks.filterNot { hidden.hidesArtist(it.artists.joinToString(", ")) }
        // Spotify's picks keep their order; other engines lean toward artists the user keeps.
        matched(seed, if (engine == Recommender.SPOTIFY) tracks else lean(tracks), picks.exact)
      },
      fallback = { youtube(seed.videoId) },
    ).let { it.copy(songs = notRecent(it.songs)) }

  /**
   * Asks the preferred engine unless it is YouTube. Falls back to YouTube's
   * list when the engine fails or answers with fewer than [ENOUGH] songs;
   * Spotify's answer stands either way.
   */
  internal suspend fun resolve(
    engine: Recommender,
    preferred: suspend () -> List<Song>,
    fallback: suspend () -> List<Song>,
  ): Result {
    if (engine != Recommender.YOUTUBE) {
      val songs = try {
        preferred()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        DebugLog.w(TAG, "${engine.label} recommendations failed", e)
        // For Spotify, a failure yields an empty Result labelled SPOTIFY with no fallback, because
        // of the check below.
        emptyList()
      }
      // Spotify's answer is kept even when short; the others go to YouTube below ENOUGH.
      if (engine == Recommender.SPOTIFY || songs.size >= ENOUGH) return Result(songs, engine)
    }
    // The YOUTUBE engine comes straight here without calling preferred. Exceptions from fallback
    // are not caught.
    return Result(fallback(), Recommender.YOUTUBE)
  }

  /**
   * Drops songs played within the last three hours, taken from the front of
   * [played]. If fewer than [ENOUGH] songs would remain, the list is kept as is.
   */
  internal fun notRecent(
    songs: List<Song>,
    played: List<PlayRecord> = History.records.value,
    now: Long = System.currentTimeMillis(),
  ): List<Song> {
    // takeWhile stops at the first record at least three hours old, so the records must be newest
    // first. With now at 10h, a play at 9h counts as recent, and a play at 6h ends the scan.
    val recent = played.takeWhile { now - it.playedAt < RECENT_MS }
      .map { it.videoId }.toHashSet()
    if (recent.isEmpty()) return songs
    // Filtering is all or nothing. If 3 of 5 songs were recent, only 2 would remain, which is
    // below ENOUGH, so all 5 are returned unfiltered.
    return songs.filterNot { it.videoId in recent }.takeIf { it.size >= ENOUGH } ?: songs
  }

  /** Fewest songs an answer needs to count as enough. */
  private const val ENOUGH = 3

  /** Three hours. */
  private const val RECENT_MS = 3 * 60 * 60 * 1000L

  /** Leans [picks] toward artists the user has liked or saved in playlists. */
  private fun lean(picks: List<Spotify.Track>): List<Spotify.Track> =
    leanTowards(picks, LibraryStore.liked.value.mapTo(HashSet()) { artistKey(it.artist) }
      .apply { LibraryStore.playlists.value.forEach { p -> p.songs.forEach { add(artistKey(it.artist)) } } })

  /**
   * Moves each pick with an artist in [kept] [LEAN] places forward, ahead of
   * the pick already there; the order is otherwise kept.
   */
  internal fun leanTowards(picks: List<Spotify.Track>, kept: Set<String>): List<Spotify.Track> {
    if (kept.isEmpty()) return picks
    // A kept pick at index i sorts at i - 4.5, just before the pick at i - 4. For example, index 6
    // maps to 1.5 and lands at position 2. sortedBy is stable, so unkept picks keep their order,
    // and a kept pick already near the front simply goes first.
    return picks.withIndex()
      .sortedBy { (i, t) -> if (t.artists.any { artistKey(it) in kept }) i - LEAN - 0.5 else i.toDouble() }
      .map { it.value }
  }

  private const val LEAN = 4

  /**
   * The key is locale-independent and keeps only letters and digits, so "AC/DC" and "ac dc" both
   * become "acdc".
   */
  private fun artistKey(artist: String) =
    mainArtist(artist).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

  suspend fun youtube(videoId: String): List<Song> =
    withContext(Dispatchers.IO) {
      // The hidden snapshot is read before the network call and applied after content filtering.
      val hidden = LibraryStore.hidden.value
      ContentFilter.songs(
        InnertubeParser.parseWatchQueue(
          Innertube.next(videoId),
          AppSettings.playback.value.songsOnly,
        ),
      ).let { hidden.songs(it) }
    }

  /**
   * exact is passed to PlaylistImport.match and also sets how many picks are matched: 20 when
   * exact, MATCHES otherwise.
   */
  private class Picks(val tracks: List<Spotify.Track>, val exact: Boolean)

  /**
   * The engine's picks for [seed]. Only Spotify's personal radio counts as
   * exact; YouTube has no picks here, its list comes from [youtube].
   */
  private suspend fun picks(seed: Song, engine: Recommender): Picks {
    val artist = mainArtist(seed.artist)
    when (engine) {
      // The personal radio for this track first, the general radio when that comes back empty.
      Recommender.SPOTIFY ->
        SpotifyRadio.personal(seed.title, artist, seed.albumName, durationMs(seed.durationText))
          ?.takeIf { it.isNotEmpty() }
          ?.let { return Picks(it, exact = true) }
      // No second try here; a short answer falls back to YouTube in resolve.
      Recommender.JIOSAAVN -> return Picks(JioSaavnRadio.radio(seed.title, artist), exact = false)
      Recommender.YOUTUBE -> return Picks(emptyList(), exact = false)
    }
    /**
     * Only SPOTIFY reaches this line, when its personal radio is null or empty.
     */
    return Picks(SpotifyRadio.radio(seed.title, artist, seed.albumName), exact = false)
  }

  /** Main artist credit out of "A, B feat. C" shapes, however they're joined. */
  fun mainArtist(artist: String) =
    artist.substringBefore(",")
      .substringBefore(" & ")
      .substringBefore(" feat")
      .substringBefore(" x ")
      .trim()

  /**
   * Matches the top picks to playable songs, [PARALLEL] at a time. Failed
   * matches, the seed itself, duplicates and hidden or filtered songs are dropped.
   */
  private suspend fun matched(seed: Song, picks: List<Spotify.Track>, exact: Boolean): List<Song> =
    coroutineScope {
      // All matches start at once, but the semaphore lets only PARALLEL of them run together.
      val gate = Semaphore(PARALLEL)
      // awaitAll returns results in pick order, so the leaned or radio order survives and
      // distinctBy keeps the first song for a repeated video.
      picks.take(if (exact) 20 else MATCHES).map { t ->
        async {
          gate.withPermit {
            // A failed match becomes null instead of throwing, because an exception inside
            // coroutineScope would cancel every sibling match.
            try {
              PlaylistImport.match(t, exact)
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              null
            }
          }
        }
      }.awaitAll().filterNotNull()
        .filter { it.videoId != seed.videoId }
        .distinctBy { it.videoId }
        .let { LibraryStore.hidden.value.songs(ContentFilter.songs(it)) }
    }

  private const val MATCHES = 15
  private const val PARALLEL = 4
  private const val TAG = "Recommendations"
}

package com.drameto.data

import com.drameto.data.history.History
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import com.drameto.data.reco.Recommendations
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Best-effort: any failure other than cancellation yields an empty list. */
suspend fun MusicRepository.refreshPicks(engine: Recommender): List<HomeShelf> =
    try { radioShelf(engine) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

/**
 * Starts a picks refresh with the chosen engine in the background; the next home load takes it
 * as its personal picks, and the caller can await it too.
 */
fun MusicRepository.refreshPicks(): Deferred<List<HomeShelf>> =
    scope.async { refreshPicks(AppSettings.playback.value.recommender) }.also { nextPicks = it }

/**
 * "Quick picks" for the account: the engine's songs after the most recent play. Empty while
 * nothing has been played.
 */
internal suspend fun radioShelf(engine: Recommender): List<HomeShelf> {
    val seed = History.records.value.filterNot { it.podcast }.maxByOrNull { it.playedAt }?.toSong() ?: return emptyList()
    val songs = Recommendations.after(seed, engine).songs
    if (songs.isEmpty()) return emptyList()
    return listOf(
        HomeShelf(
            title = "Quick picks",
            items = songs.map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId, null, it.isExplicit == true) },
            subtitle = "After ${seed.title}",
            personal = true,
        ),
    )
}

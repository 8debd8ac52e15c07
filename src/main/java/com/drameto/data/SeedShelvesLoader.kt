/*
 * Picks seed artists from the followed list and the history size, then reuses cached shelves when
 * the same artists were fetched recently. Otherwise it loads every artist concurrently, publishes
 * the surviving seeds, and builds at most one quick-picks shelf. The cache and the published seeds
 * both live on MusicRepository and are overwritten on each fresh load.
 */
package com.drameto.data

import com.drameto.data.history.History
import com.drameto.data.model.HomeShelf
import com.drameto.data.reco.HomeSeed
import com.drameto.data.releases.NewReleases
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Home's artist shelves — the followed acts picked by `HomeSeed`, each one
 * loaded in parallel. The result is cached per set of artists for 30 minutes.
 */
internal class SeedShelvesLoader {
    suspend fun load(): List<HomeShelf> =
        coroutineScope {
            val seeds =
                HomeSeed.artists(NewReleases.followed.value, History.records.value.size)
            val ids = seeds.map { it.browseId }
            val now = System.currentTimeMillis()
            // A hit needs the same IDs in the same order and an entry under 1,800,000 ms old; for
            // example, unchanged IDs fetched 29 minutes ago return the cached shelves with no
            // network call.
            MusicRepository.seedCache
                // 30 minutes
                ?.takeIf { (cachedIds, fetched) -> cachedIds == ids && now - fetched.at < 1_800_000L }
                ?.let { (_, fetched) -> return@coroutineScope fetched.shelves }

            // Failed artists are dropped, and the refresh count is added to launchShuffle as the
            // shuffle input; a null quick-picks result becomes an empty list, which is still
            // cached.
            seeds
                .map { followed -> async { SeedArtistLoader(followed).load() } }
                .awaitAll()
                .filterNotNull()
                .also { MusicRepository._seeds.value = it }
                .let { HomeSeed.quickPicks(it, MusicRepository.launchShuffle + MusicRepository.homeRefreshes.get()) }
                .let { listOfNotNull(it) }
                .also { MusicRepository.seedCache = ids to MusicRepository.Fetched(it, now) }
        }
}

/*
 * Each source writes only the slot at its own ordinal in extras; if extraShelves throws, the slot
 * stays unchanged and nothing is published.
 */
package com.drameto.data

import com.drameto.data.MusicRepository.HomeSource
import com.drameto.data.model.HomeShelf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Loads the extra shelves of one source into its slot and publishes the result. */
internal suspend fun CoroutineScope.followHomeExtra(
    extras: Array<List<HomeShelf>?>,
    source: HomeSource,
    lock: Any,
    initial: List<HomeShelf>,
    collected: MutableList<HomeShelf>,
) {
    extras[source.ordinal] = try {
        MusicRepository.extraShelves(source)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return
    }
    publish(lock, initial, collected, extras)
}

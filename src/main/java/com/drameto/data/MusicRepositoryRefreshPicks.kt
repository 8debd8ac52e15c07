package com.drameto.data

import com.drameto.data.model.HomeShelf
import com.drameto.data.settings.Recommender
import java.util.concurrent.CancellationException

/** Best-effort: any failure other than cancellation yields an empty list. */
suspend fun MusicRepository.refreshPicks(engine: Recommender): List<HomeShelf> =
    try { radioShelf(engine) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

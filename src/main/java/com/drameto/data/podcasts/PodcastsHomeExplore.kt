/*
 * Fetches the explore browse page from Innertube, yielding null if the request throws.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homeExplore() = runCatching { Innertube.browse("FEmusic_explore") }.getOrNull()

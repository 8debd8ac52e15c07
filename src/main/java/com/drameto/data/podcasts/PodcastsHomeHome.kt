/*
 * Fetches the home browse page; any thrown failure becomes null.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homeHome() = runCatching { Innertube.browse("FEmusic_home") }.getOrNull()

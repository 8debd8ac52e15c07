/*
 * Fetches the home browse page with an extra fixed parameter string; failures become null.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homePage() = runCatching { Innertube.browse("FEmusic_home", "ggNCSgQIDBADSgQICRABSgQIBxABSgQICBABSgQIDhABSgQIBBABSgQIAxABSgQIDRABSgQIChABSgQIBhABSgQIBRAB") }.getOrNull()

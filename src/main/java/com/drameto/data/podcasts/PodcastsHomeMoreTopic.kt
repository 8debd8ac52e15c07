/*
 * Pairs a topic with its show search results, or an empty list on failure.
 */
package com.drameto.data.podcasts

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homeMoreTopic(topic: String) = topic to runCatching { Podcasts.searchShows(topic) }.getOrDefault(emptyList())

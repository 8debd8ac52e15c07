package com.drameto.data.together

// Gathers the host's combined values into a single list.
internal suspend fun roomSessionStartHostCombine(videoId: String?, first: Boolean, second: Boolean, queue: List<String>, count: Int): List<Any?> = listOf(videoId, first, second, queue, count)

package com.drameto.data.podcasts

import kotlinx.coroutines.coroutineScope

// The Home fan-out runs in its own scope, so a failing or cancelled fetch cancels the rest.
internal suspend fun homeScope(): Podcasts.Home = coroutineScope { loadHome() }

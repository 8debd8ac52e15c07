package com.drameto.desktop.downloads

import kotlinx.coroutines.CoroutineScope

/** Runs [DesktopDownloads.dropUnreadable] once. */
internal suspend fun CoroutineScope.dropUnreadable() = DesktopDownloads.dropUnreadable()

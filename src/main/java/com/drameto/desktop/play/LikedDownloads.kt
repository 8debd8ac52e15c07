/*
 * Enqueues every liked song for download whenever the liked set or the preference changes.
 */
package com.drameto.desktop.play

import com.drameto.data.download.Downloads
import com.drameto.data.library.LibraryStore
import com.drameto.desktop.DesktopPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * Keeps every liked song downloaded for offline playback: while [DesktopPrefs.downloadLiked] is on,
 * each liked song is passed to [Downloads.enqueue] whenever the liked set changes. Unliked songs are
 * not removed here.
 */
object LikedDownloads {
    /** Observe the liked songs only while downloading is on, enqueueing as the set changes. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // combine emits once both flows have a value and again on each later change; every
            // emission re-enqueues the whole list, and the off state maps to an empty list that
            // enqueues nothing.
            DesktopPrefs.downloadLiked.combine(LibraryStore.liked) { on, liked -> if (on) liked else emptyList() }
                .collect { liked -> liked.forEach { Downloads.enqueue(it.toSong()) } }
        }
    }
}

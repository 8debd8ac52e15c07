package com.drameto.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Shared state about the video of the episode being viewed. */
internal object EpisodeVideo {
    /** Id of the episode whose video is on, or null. */
    val on = MutableStateFlow<String?>(null)

    /** Position value published while the video is shown, or null. */
    val shown = MutableStateFlow<Int?>(null)

    /** The pair of subtitle tracks currently selected, or null. */
    val subtitles = MutableStateFlow<Pair<String, String>?>(null)
}

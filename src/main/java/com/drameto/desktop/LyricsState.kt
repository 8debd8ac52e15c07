package com.drameto.desktop

import com.drameto.data.lyrics.Lyrics

/** Distinct states of the lyrics lookup. */
sealed interface LyricsState {
    /** Lyrics not yet loaded. */
    data object Loading : LyricsState

    /** Lyrics found. */
    data class Found(val lyrics: Lyrics) : LyricsState

    /** Source returned no lyrics for this song. */
    data object NotFound : LyricsState
}

/*
 * Bridges a lyrics flow into Compose state by overwriting one MutableState on each emission, so
 * the latest value always wins.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import com.drameto.data.lyrics.Lyrics
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the lyrics lookup and translates each `Lyrics?` into [LyricsState]:
 * found lyrics become [LyricsState.Found], null becomes [LyricsState.NotFound].
 */
internal class LyricsCollector(
    private val stateDelegate: MutableState<LyricsState>,
) : FlowCollector<Lyrics?> {
    override suspend fun emit(value: Lyrics?) {
        stateDelegate.value =
            when (value) {
                // This collector only writes NotFound or Found, never Loading.
                null -> LyricsState.NotFound
                else -> LyricsState.Found(lyrics = value)
            }
    }
}

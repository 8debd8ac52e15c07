/*
 * Builds the callbacks and arguments for one synced lyric row and hands them to LyricRow. The
 * share and seek lambdas are remembered on their inputs, so the row gets the same instances across
 * recompositions until song, texts, index, clock, line or offset changes.
 */
package com.drameto.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.model.Song
import com.drameto.desktop.ui.LyricShare

/**
 * Renders a single synced lyric row. Only the active line receives the current position
 * [at]; every other line gets 0.
 */
@Composable
internal fun SyncedLyricsItem(
    index: Int,
    line: LyricLine,
    active: Int,
    at: Long,
    romanized: List<String?>,
    song: Song,
    texts: List<String>,
    clock: LyricsClock,
    offset: Long,
    lyricsTextScale: Float,
    lyricsGlow: Boolean,
    blurLyrics: Boolean,
) {
    // Right-click shares this line of the song's lyrics.
    val onShare: () -> Unit = remember(song, texts, index) {
        { LyricShare.open(song, texts, index) }
    }
    // A click seeks playback to the line's start, shifted by the lyrics offset.
    val onSeek: () -> Unit = remember(clock, line, offset) {
        { clock.seekTo((line.startMs - offset).coerceAtLeast(0L)) }
    }
    // Seek example: startMs 1200 with offset 1500 clamps to 0; a romanized list shorter than the
    // lyrics passes null.
    LyricRow(
        line,
        index == active,
        if (index == active) at else 0L,
        lyricsTextScale,
        lyricsGlow,
        blurLyrics,
        romanized.getOrNull(index),
        onShare,
        onSeek,
    )
}

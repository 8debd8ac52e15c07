/*
 * Lays out one song's lyric column: a fixed header on top and the lyrics pane filling whatever
 * height remains below it.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drameto.data.model.Song
import com.drameto.desktop.LyricsPane

/** The lyric column: a "Lyrics" header above the lyrics pane, which takes the remaining height. */
@Composable
internal fun LyricsPanel(song: Song) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PanelHeader("Lyrics") {}
        // Weight 1f gives this box all the height left after the header, so the pane's fillMaxSize
        // is bounded by that space.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            LyricsPane(song, Modifier.fillMaxSize())
        }
    }
}

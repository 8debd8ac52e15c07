/*
 * Draws one chapter row of a book list by index. Each chapter is paired with the song at the same
 * index, and the row shows the resume position from the shared progress state. Because
 * bookProgress.value is read inside the composable, rows redraw when the progress map changes.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

class BookPageItem(
    private val items: List<Audiobooks.Chapter>,
    private val songs: List<Song>,
    private val id: String,
    private val context: PlayContext,
    private val bookProgress: State<Map<String, Audiobooks.Progress>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // A song with no duration text gets an empty trailing label.
        val trailing = songs[index].durationText ?: ""
        // The saved position is only shown on the chapter the book's progress points at.
        val active = bookProgress.value[id]
        val position = active?.takeIf { it.chapterId == c.id }?.positionMs

        EpisodeRow(
            c.title,
            trailing,
            null,
            false,
            position,
            c.number,
            onPlay = { Player.playAll(songs, index, context) },
        )
    }
}

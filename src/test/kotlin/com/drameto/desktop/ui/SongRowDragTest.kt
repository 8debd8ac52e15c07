/*
 * Tests the selection and drag-and-drop helpers behind song rows without composing any rows.
 * Selection turns plain clicks and Shift-clicks into a list of selected ids. menuSongs decides
 * which songs a menu or a drag acts on. DragSongs matches the drop point against registered target
 * rectangles and adds the songs to a playlist or to the queue. The drop test forgets its targets
 * and deletes its playlist at the end, because DragSongs and LibraryStore are shared.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayQueue
import kotlin.test.Test
import kotlin.test.assertEquals

/** What a song row's pointer loop (handleSongRowPointer) does with a Shift-click and a drag. */
class SongRowDragTest {
    /**
     * The ids are sssssssss01 to sssssssss05, for row indexes 0 to 4.
     */
    private val songs = (1..5).map { Song("sssssssss0$it", "Song $it", "Artist") }

    @Test
    fun `a click then a Shift-click select the range, which is what a drag carries`() {
        val selection = Selection(songs.map { it.videoId })
        selection.click(1, ctrl = false, shift = false)
        // A plain click on row 1 sets the anchor. The Shift-click on row 3 then selects rows 1 to
        // 3.
        selection.click(3, ctrl = false, shift = true)
        val picked = mutableStateOf(selection.ids.value)
        // Called with true and a row inside the selection, menuSongs returns all three selected
        // songs in row order.
        assertEquals(listOf("sssssssss02", "sssssssss03", "sssssssss04"), menuSongs(true, songs, songs[2], picked).map { it.videoId })
        // A row outside the selection drags alone.
        assertEquals(listOf(songs[0]), menuSongs(false, songs, songs[0], picked))
    }

    @Test
    fun `a Shift-click after the list shrank below the anchor selects just that row`() {
        val selection = Selection(songs.map { it.videoId })
        selection.click(4, ctrl = false, shift = false)
        selection.rows(songs.take(2).map { it.videoId })
        // The anchor was row 4, but the list now has only two rows. The Shift-click on row 1
        // therefore selects just row 1, with no range.
        selection.click(1, ctrl = false, shift = true)
        assertEquals(listOf("sssssssss02"), selection.ids.value)
    }

    @Test
    fun `songs dropped on a sidebar playlist join it, on the queue panel join the queue`() {
        val id = LibraryStore.createPlaylist("Drop here", Song("sssssssss09", "First", "Artist"))
        DragSongs.target(id, Rect(0f, 0f, 100f, 40f))
        // The targets are rectangles 100 wide: the playlist covers y 0..40 and the queue covers y
        // 100..140.
        DragSongs.target(DragSongs.QUEUE, Rect(0f, 100f, 100f, 140f))
        DragSongs.start(songs.take(2), Offset(300f, 300f))
        // (50, 20) lies in the playlist's rectangle. The starting point (300, 300) is inside
        // neither target.
        DragSongs.move(Offset(50f, 20f))
        DragSongs.drop()
        // The dropped songs are appended after the playlist's first song, in the order they were
        // dragged.
        assertEquals(listOf("sssssssss09", "sssssssss01", "sssssssss02"), LibraryStore.playlist(id)!!.songs.map { it.videoId })

        PlayQueue.reset()
        PlayQueue.play(listOf(songs[4]), 0, null)
        DragSongs.start(listOf(songs[3]), Offset(300f, 300f))
        // (50, 120) lies in the queue's rectangle.
        DragSongs.move(Offset(50f, 120f))
        DragSongs.drop()
        // The dropped song joins the queue after the one playing.
        assertEquals(listOf("sssssssss05", "sssssssss04"), PlayQueue.entries.value.map { it.song.videoId })
        PlayQueue.reset()
        DragSongs.forget(id)
        // Unregisters both targets so later drags cannot land on this test's rectangles.
        DragSongs.forget(DragSongs.QUEUE)
        LibraryStore.deletePlaylist(id)
    }
}

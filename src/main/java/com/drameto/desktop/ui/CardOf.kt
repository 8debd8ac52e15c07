/*
 * Turns a shelf item (a song, or an album, playlist, artist or show to browse) into the Card the
 * shelves and grids draw: opening goes to its page through Nav (a song has none and plays
 * instead), playing queues the song or every track behind the page, and a song card's menu is the
 * song menu; a card with a page gets a menu to open or play it.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.drameto.data.model.ShelfItem
import com.drameto.desktop.Pages
import com.drameto.desktop.Player
import kotlinx.coroutines.launch

/** The card for [item]; artists ("UC…" ids) get a round cover. */
@Composable
fun cardOf(item: ShelfItem): Card {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val song = Pages.songOf(item)
    val browseId = item.browseId
    val play: (() -> Unit)? = when {
        song != null -> { { Player.playAll(listOf(song), 0) } }
        browseId != null -> { {
            // The tracks are fetched first; a failed or empty fetch plays nothing.
            scope.launch {
                val songs = attempt { Pages.songsOf(browseId) }.getOrNull().orEmpty()
                if (songs.isNotEmpty()) Player.playAll(songs, 0)
            }
            Unit
        } }
        else -> null
    }
    val open: () -> Unit = { if (browseId != null) nav.open(item) else play?.invoke() }
    return Card(
        key = item.videoId ?: browseId ?: item.title,
        name = item.title,
        sub = item.subtitle,
        cover = item.thumbnailUrl,
        round = browseId?.startsWith("UC") == true,
        onOpen = open,
        onPlay = play,
        song = song,
        // An album, playlist or artist card's menu: open its page, play it (a song card has the song menu).
        menu = if (browseId == null) listOf() else listOfNotNull("Open" to open, play?.let { "Play" to it }),
    )
}

/** The same, as an extension. */
@Composable
@JvmName("cardOfItem")
fun ShelfItem.cardOf(): Card = cardOf(this)

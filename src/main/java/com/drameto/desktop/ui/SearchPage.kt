/*
 * Shows the Search screen for one Page.Search record. The record's query and filter drive the
 * shared SearchModel (the top bar's field replaces the record as the user types, a chip tap
 * replaces its filter). A blank query shows the recent searches and the mood tiles; otherwise the
 * filter chips, then the top result, the song table and the artist/album/playlist shelves, or for
 * the Podcasts chip the shows and episodes. Opening or playing a result records the query as a
 * recent search.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.BrowseItem
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.desktop.Pages
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

// One shared model, so results and recents survive leaving the page.
private val searchModel by lazy { SearchModel() }

@Composable
fun SearchPage(p: Page.Search, model: SearchModel = searchModel) {
    val nav = LocalNav.current
    val state by model.state.collectAsState()
    // The page record is the source of truth for what is searched.
    LaunchedEffect(p.query) { model.query(p.query) }
    LaunchedEffect(p.filter) { model.filter(p.filter) }
    val list = rememberPageList(p)
    val remember: () -> Unit = { model.remember() }
    val context = PlayContext("Search \u201c${state.shownFor}\u201d", null, PlayContext.Kind.SEARCH)
    val selection = rememberSelection(state.songs)

    LazyColumn(Modifier.fillMaxSize(), state = list) {
        if (p.query.isBlank()) {
            if (state.recent.isNotEmpty()) {
                item(key = "recent-title") { SectionHeading("Recent searches") }
                item(key = "recent") {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(state.recent, key = { it }) { q ->
                            Chip(q, selected = false) { nav.replace(p.copy(query = q)) }
                        }
                    }
                }
            }
            if (state.moods.isNotEmpty()) {
                item(key = "moods-title") { SectionHeading("Browse all") }
                item(key = "moods") { Column(Modifier.padding(horizontal = 24.dp)) { MoodTiles(state.moods) } }
            }
            item(key = "end") { PageEnd() }
            return@LazyColumn
        }
        item(key = "filters") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(SearchFilter.entries, key = { it.name }) { f ->
                    Chip(f.label, selected = f == p.filter) { nav.replace(p.copy(filter = f)) }
                }
            }
        }
        val nothing = state.songs.isEmpty() && state.shelves.isEmpty() && state.shows.isEmpty() &&
            state.episodes.isEmpty()
        when {
            state.error != null && nothing -> item(key = "error") { PageError(state.error!!) { model.retry() } }
            nothing && !state.loading && state.shownFor.isNotEmpty() -> item(key = "none") {
                Text(
                    "No results for \u201c${state.shownFor}\u201d", color = K.ink2, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                )
            }
        }
        when (val top = state.top) {
            is Song -> item(key = "top") {
                CardShelf("Top result", listOf(songCard(top, state.songs, context, remember)))
            }
            is BrowseItem -> item(key = "top") {
                CardShelf("Top result", listOf(browseCard(ShelfItem(top.title, top.subtitle, top.thumbnailUrl, null, top.browseId, top.explicit), remember)))
            }
        }
        if (state.songs.isNotEmpty()) {
            item(key = "songs-title") { SectionHeading("Songs") }
            songTable(state.songs, selection, context, onPlay = { i -> remember(); Player.playAll(state.songs, i, context) })
        }
        state.shelves.forEach { shelf ->
            item(key = "shelf-${shelf.title}") { CardShelf(shelf.title, shelf.items.map { browseCard(it, remember) }) }
        }
        if (state.shows.isNotEmpty()) item(key = "shows") {
            CardShelf("Podcasts", state.shows.map { show ->
                Card(
                    key = show.browseId, name = show.title, sub = show.author, cover = show.thumbnailUrl,
                    onOpen = { remember(); nav.open(Page.Show(show.browseId)) },
                )
            })
        }
        if (state.episodes.isNotEmpty()) item(key = "episodes") {
            CardShelf("Episodes", state.episodes.map { e ->
                Card(
                    key = e.videoId, name = e.title, sub = e.showTitle, cover = e.thumbnailUrl,
                    progress = e.playedPercent.takeIf { it > 0 }?.let { it / 100f },
                    onOpen = { remember(); nav.open(Page.Episode(e.videoId)) },
                )
            })
        }
        item(key = "end") { PageEnd() }
    }
}

/** The card of a found song: it plays the found songs from itself. */
@Composable
private fun songCard(song: Song, songs: List<Song>, context: PlayContext, remember: () -> Unit): Card {
    val play = {
        remember()
        val at = songs.indexOfFirst { it.videoId == song.videoId }
        if (at >= 0) Player.playAll(songs, at, context) else Player.playAll(listOf(song), 0, context)
    }
    return cardOf(Pages.cardOf(song)).copy(song = song, onOpen = play, onPlay = play)
}

/** The card of a found artist, album or playlist; opening or playing it also records the query. */
@Composable
private fun browseCard(item: ShelfItem, remember: () -> Unit): Card {
    val card = cardOf(item)
    return card.copy(
        onOpen = { remember(); card.onOpen() },
        onPlay = card.onPlay?.let { play -> { remember(); play() } },
    )
}

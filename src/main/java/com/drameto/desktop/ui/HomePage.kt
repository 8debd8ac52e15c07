/*
 * Shows the Home screen from HomeModel's state as one lazy list: the mood chips, the speed dial,
 * quick picks (with a refresh), the daily mixes, favourite artists, the chip's shelves and the
 * extra home shelves, and the recently played row. Entering composition loads the current chip;
 * the speed-dial tiles are also handed to SpeedDialItems for the full Speed dial page.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.DailyMixes
import com.drameto.data.history.History
import com.drameto.data.history.SpeedDial
import com.drameto.data.history.Wrapped
import com.drameto.data.library.LibraryStore
import com.drameto.data.metadata.ArtistGenres
import com.drameto.data.model.Song
import com.drameto.data.reco.GenreDiscover
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Pages
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

// One shared model, created on first use, so the feed survives leaving the page.
private val homeModel by lazy { HomeModel() }

@Composable
fun HomePage(model: HomeModel = homeModel) {
    val state by model.state.collectAsState()
    // Each visit reloads the chip the page was left on, on the model's own scope.
    LaunchedEffect(Unit) { model.choose(state.chip) }
    val ui by AppSettings.ui.collectAsState()
    // Pinned tiles lead the speed dial and stand in for their own entry from history.
    val dial = SpeedDial.withPins(ui.pinnedSpeedDial, state.speedDial)
    // The full Speed dial page shows the same tiles as the block here.
    LaunchedEffect(dial) { SpeedDialItems.items = dial }
    val list = rememberPageList(Page.Home)
    // Genre mixes from the play log join the daily mixes; the genres of the artists played are
    // learned in the background, and each one learned redraws the mixes.
    val records = History.records.collectAsState()
    val genres = ArtistGenres.genres.collectAsState()
    val hidden = LibraryStore.hidden.collectAsState()
    val genreMixes by remember { derivedStateOf { buildGenreMixes(records, genres, hidden) } }
    LaunchedEffect(records.value) { ArtistGenres.learn(records.value.map { Wrapped.mainArtist(it.artist) }) }
    // The daylist leads them, and the Discover mixes follow, remade when the genres played change.
    val daylist by remember { derivedStateOf { buildDaylist(records, genres, hidden) } }
    val discover by GenreDiscover.mixes.collectAsState()
    LaunchedEffect(genreMixes.map { it.id }) {
        refreshDiscover(records.value, { artist -> genres.value[ArtistGenres.key(artist)] }, hidden.value)
    }
    val mixes = listOfNotNull(daylist) + state.mixes + genreMixes + discover

    LazyColumn(Modifier.fillMaxSize(), state = list) {
        item(key = "chips") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.chips, key = { it }) { chip ->
                    Chip(chip, selected = chip == state.chip) { model.choose(chip) }
                }
            }
        }
        // The error replaces the feed only when nothing has loaded; otherwise the last feed stays.
        val empty = state.picks.isEmpty() && state.shelves.isEmpty() && state.more.isEmpty() &&
            state.speedDial.isEmpty() && state.mixes.isEmpty()
        if (state.error != null && empty) {
            item(key = "error") { PageError(state.error!!) { model.retry() } }
        } else if (state.loading && empty) {
            item(key = "loading") { PageLoading() }
        } else {
            if (ui.speedDial && state.chip == HomeModel.ALL && dial.isNotEmpty()) {
                item(key = "speedDial") {
                    Box(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) { SpeedDialSection(dial) }
                }
            }
            if (state.picks.isNotEmpty()) {
                item(key = "picks") {
                    SongShelf("Quick picks", state.picks, PlayContext("Quick picks", null, PlayContext.Kind.HOME)) {
                        // Only the All chip has own picks to refresh.
                        if (state.chip == HomeModel.ALL) Text(
                            "Refresh", color = K.ink3, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable(role = Role.Button) { model.refreshPicks() }.padding(4.dp),
                        )
                    }
                }
            }
            if (mixes.isNotEmpty()) {
                item(key = "mixes") { CardShelf("Your daily mixes", mixes.map { mixCard(it) }) }
            }
            if (state.artists.isNotEmpty()) {
                item(key = "artists") { CardShelf("Your favourite artists", state.artists.map { cardOf(it) }) }
            }
            // A mood chip's shelves, then (on All) the rest of the home feed.
            (state.shelves + state.more).forEachIndexed { index, shelf ->
                item(key = "shelf$index") { CardShelf(shelf.title, shelf.items.map { cardOf(it) }) }
            }
            if (state.recent.isNotEmpty()) {
                item(key = "recent") {
                    SongShelf("Recently played", state.recent, PlayContext("Recently played", null, PlayContext.Kind.HOME))
                }
            }
            item(key = "end") { PageEnd() }
        }
    }
}

/** A titled row of song cards; playing one plays the row from it under [context]. */
@Composable
private fun SongShelf(
    title: String,
    songs: List<Song>,
    context: PlayContext,
    action: @Composable () -> Unit = {},
) {
    val cards = songs.mapIndexed { i, song ->
        cardOf(Pages.cardOf(song)).copy(
            song = song,
            onOpen = { Player.playAll(songs, i, context) },
            onPlay = { Player.playAll(songs, i, context) },
        )
    }
    Column {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 24.dp, top = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Box(Modifier.weight(1f)) { ShelfTitle(title) }
            action()
        }
        CardShelf("", cards)
    }
}

/** A daily mix as a card: opens the mix page, plays the mix. */
@Composable
private fun mixCard(mix: DailyMixes.Mix): Card {
    val nav = LocalNav.current
    return Card(
        key = mix.id,
        name = mix.title,
        sub = mix.subtitle,
        cover = mix.covers.firstOrNull(),
        onOpen = { nav.open(Page.Mix(mix)) },
        onPlay = { Player.playAll(mix.songs, 0, PlayContext(mix.title, null, PlayContext.Kind.HOME)) },
    )
}

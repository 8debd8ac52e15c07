/*
 * Builds the artist screen as one lazy column from a per-artist model's state, plus shared flows
 * for liked songs, followed artists and the artwork-colour preference. The song list uses the full
 * track list when there is one, otherwise the popular list, and shows ten rows until the user
 * expands it. A selection covers only the rows currently shown. Releases are laid out four per
 * row, and a colour taken from the artist picture tints the compact bar and the shared wash.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.library.LibraryStore
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.rememberCoverColor

/**
 * The artist page for [browseId]: the artist's songs, the latest release, their liked songs and
 * their discography, over a wash taken from the artist's image.
 */
@Composable
fun ArtistPage(browseId: String) {
    // Keyed on browseId, so opening another artist builds a fresh model instead of reusing the
    // previous artist's state.
    val model = remember(browseId) { ArtistModel(browseId) }
    val state by model.state.collectAsState()
    // Keying the effect on the model runs load once per model instance, and again whenever
    // browseId replaces the model.
    LaunchedEffect(model) { model.load() }

    val followed by NewReleases.followed.collectAsState()
    val isFollowed = followed.any { it.browseId == browseId }

    var all by remember(browseId) { mutableStateOf(false) }
    // For example, if every is empty and popular has 15 songs, the pool is 15 and shown is its
    // first 10 until all becomes true.
    val pool = state.every.ifEmpty { state.popular }
    val shown = if (all) pool else pool.take(10)
    val selection = rememberSelection(shown)
    // While the model has no name yet, the navigation hint's title stands in, or an empty string
    // if there is no hint.
    val name = state.name.ifBlank { LocalNav.current.hintFor(browseId)?.title.orEmpty() }
    val ctx = PlayContext(name, browseId, PlayContext.Kind.ARTIST)
    val listState = rememberPageList(Page.Artist(browseId))
    val nav = LocalNav.current

    // Recomputed only when the album or single lists change.
    val latest = remember(state.albumsOnly, state.singles) { latestRelease(state) }
    // "Their songs": the liked songs by this artist, as playable items.
    val liked by LibraryStore.liked.collectAsState()
    val theirs = remember(liked, name) {
        // A blank name gives no matches, rather than matching songs whose split artist names are
        // blank.
        if (name.isBlank()) emptyList()
        else liked.filter { s -> artistNames(s.artist).any { it.equals(name, true) } }
            .map { s -> s.toSong() }
    }
    // The wash follows the artist's image; no image, no wash.
    val fromArt by DesktopPrefs.colourFromArtwork.collectAsState()
    val theme = KlangTheme.current
    val coverUrl = state.picture?.takeIf { fromArt }
    // In light mode the bar wash lies 45% of the way from the theme panel colour toward this
    // sampled colour.
    val waterline = rememberCoverColor(coverUrl, K.raised2, 0.12f..0.30f)
    // Dark mode: 30% toward true black.
    val barWash = if (theme.dark) lerp(waterline, Color.Black, 0.30f) else lerp(theme.panel, waterline, 0.45f)
    // With the preference off, or with no picture, coverUrl is null, so no wash is shared.
    if (coverUrl != null) ShareWash(barWash)
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        item(contentType = "artistHero") {
            ArtistHero(state = state, name = name, model = model, playContext = ctx)
        }
        item(contentType = "artistbar") {
            CompactArtistBar(name = name, coverUrl = state.picture?.takeIf { fromArt }, wash = barWash)
        }
        // An error replaces the page only when no songs have loaded; the last good page stays otherwise.
        if (state.error != null && pool.isEmpty()) {
            item(key = "error") { PageError(state.error.orEmpty(), remember(model) { ArtistRetryAction(model) }) }
            return@LazyColumn
        }
        if (shown.isNotEmpty()) {
            item(contentType = "selbar") {
                SelectionBar(selection, onClearSelection = selection::clear,
                    onSelectAll = { selection.selected = shown })
            }
            // Rows are keyed by videoId, so each videoId must be unique within shown.
            items(shown, key = { it.videoId }, contentType = { "song" }) { s ->
                ArtistSongRow(s, name, selection.contains(s), onToggle = { selection.toggle(s) }, ctx = ctx)
            }
        }
        // Two peer cards share the row's width equally: the latest release and this artist's liked songs.
        item(contentType = "cardsRow") {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row in half, and each card is capped at 520dp wide.
                Box(Modifier.weight(1f).widthIn(max = 520.dp)) { LatestReleaseCard(latest, ctx) }
                Box(Modifier.weight(1f).widthIn(max = 520.dp)) { TheirSongsCard(name, theirs, ctx) }
            }
        }
        // The toggle appears only after the real name has loaded and there are more than ten
        // songs: with 11 songs it shows, with 10 it does not.
        if (state.name.isNotBlank() && pool.size > 10) {
            item(contentType = "ctrl") {
                TextButton(onClick = { all = !all }, modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text(if (all) "SHOW LESS" else "VIEW ALL SONGS",
                        style = TextStyle(fontFamily = Anybody, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp))
                }
            }
        }
        if (state.albumsOnly.isNotEmpty()) {
            item(contentType = "sechead") { SectionHeading("Discography") }
            // chunked(4) turns 10 albums into rows of 4, 4 and 2. The artist's follow state goes
            // to each row's entity menu.
            items(state.albumsOnly.chunked(4), contentType = { "albrow" }) { row ->
                AlbumRow(row, name, ctx,
                    entityCtx = EntityMenuCtx(followed = isFollowed))
            }
            // The link appears only when the model supplies a browse id for the albums grid.
            state.albumsBrowseId?.let { albumsId ->
                item(contentType = "albmore") {
                    TextButton(onClick = { nav.open(Page.Gridded(name, "albums", albumsId, ctx, state.albumsParams)) },
                        modifier = Modifier.padding(horizontal = 12.dp)) {
                        Text("VIEW ALL ALBUMS",
                            style = TextStyle(fontFamily = Anybody, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.sp))
                    }
                }
            }
        }
        if (state.singles.isNotEmpty()) {
            item(contentType = "sechead") { SectionHeading("EPs & Singles") }
            items(state.singles.chunked(4), contentType = { "albrow" }) { row ->
                AlbumRow(row, name, ctx,
                    entityCtx = EntityMenuCtx(followed = isFollowed))
            }
        }
        if (state.appearsOn.isNotEmpty()) {
            item(contentType = "sechead") { SectionHeading("Appears On") }
            // Appears On rows get no follow-state menu context, unlike the artist's own releases.
            items(state.appearsOn.chunked(4), contentType = { "albrow" }) { row ->
                AlbumRow(row, name, ctx)
            }
        }
        // The page's other shelves, each a card row whose "Show all" opens the full list.
        state.more.forEachIndexed { index, shelf ->
            item(key = "more-$index") {
                CardShelf(shelf.title, shelf.items.map { cardOf(it) }, onViewAll = { nav.open(Page.Cards(shelf.title, shelf.items)) })
            }
        }
        if (state.fansAlsoLike.isNotEmpty()) {
            item(key = "fans") {
                CardShelf("Fans also like", state.fansAlsoLike.map { cardOf(it).copy(sub = "Artist") },
                    onViewAll = { nav.open(Page.Cards("Fans also like", state.fansAlsoLike)) })
            }
        }
        // About: shown when there is a bio or a listener count.
        if (state.bio != null || state.sub != null) {
            item(key = "about") { AboutCard(name, state.picture, state.sub, state.bio) }
        }
    }
}

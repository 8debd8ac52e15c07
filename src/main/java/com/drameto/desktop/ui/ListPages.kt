/*
 * Builds the song-list pages of the desktop UI and the mood page. The coverHeader extension adds a
 * tinted header item to any LazyColumn. SongListPage stacks that header, an action row, an
 * empty-state note and the song table, and routes every play request through one local play
 * function. LikedSongsPage and MixPage collect LibraryStore flows and hand SongListPage their
 * songs, play context and optional save action. MoodPage loads its shelves as a Result, shows an
 * error item with a retry on failure, and reloads whenever the retry counter changes.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.DailyMixes
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.Cover
import com.drameto.desktop.Pages
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

/** Heart-only gradient for the Liked Songs cover box. */
private val HeartWash: List<Color>
    get() = listOf(
        K.coral,
        Color(0xFF7A2E8C),
    )

/**
 * The header of a song-list page: a wash fading into the panel colour over
 * 420dp, with the cover box and the title block side by side.
 */
fun LazyListScope.coverHeader(
    kind: String,
    title: String,
    cover: String?,
    heart: Boolean,
    line: String,
    icon: ImageVector? = null,
    iconWash: List<Color>? = null,
    lead: Pair<String, () -> Unit>? = null,
) {
    // The item key is fixed, so each LazyColumn can hold only one header.
    item(key = "head") {
        // The tint is picked in priority order: iconWash, then heart, then pageWash(cover). In
        // dark mode it is the colour at reduced alpha. In light mode it is mixed from the panel
        // colour, so 0.35 moves 35% of the way from K.panel toward the accent.
        val wash = when {
            iconWash != null ->
                if (KlangTheme.current.dark) iconWash.first().copy(alpha = 0.7f)
                else lerp(K.panel, iconWash.first(), 0.35f)
            heart ->
                if (KlangTheme.current.dark) Color(0xFF50307A).copy(alpha = 0.8f)
                else lerp(K.panel, Color(0xFF50307A), 0.35f)
            else -> pageWash(cover.orEmpty())
        }
        // The chosen tint is handed to ShareWash after every recomposition of this item, so it
        // always matches the header being drawn.
        ShareWash(wash)
        // The gradient end is converted from dp to pixels because endY takes pixels. At density 2,
        // 420dp is 840px, and past that point the header is flat panel colour.
        val washEnd = with(LocalDensity.current) { 420.dp.toPx() }

        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(wash, K.panel),
                        endY = washEnd,
                    ),
                )
                .padding(24.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The header art: an icon, a heart for liked songs, or the cover.
            Box(
                Modifier
                    .size(212.dp)
                    .shadow(24.dp, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        when {
                            // The box background and the icon inside it are chosen from separate
                            // parameters. An icon passed without iconWash sits on the flat raised2
                            // fill.
                            iconWash != null -> Brush.linearGradient(iconWash)
                            heart -> Brush.linearGradient(HeartWash)
                            // Flat background behind the cover.
                            else -> Brush.linearGradient(listOf(K.raised2, K.raised2))
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // An explicit icon takes precedence over the heart, and either one replaces the
                // cover image.
                if (icon != null) Icon(icon, null, Modifier.size(84.dp), Color.White)
                else if (heart) Icon(Icons.Rounded.Favorite, null, Modifier.size(84.dp), Color.White)
                else Cover(cover, 212.dp, RoundedCornerShape(6.dp))
            }
            // The weight makes the text column take all the width left beside the fixed 212dp art
            // box.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(kind, color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The title shrinks with its length and stops at two lines.
                Text(
                    title,
                    color = K.ink, fontSize = titleSize(title),
                    fontWeight = FontWeight.ExtraBold, lineHeight = titleSize(title),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // With a lead, its label is a link shown ahead of the line.
                if (lead == null) {
                    Text(line, color = K.ink2, fontSize = 14.sp)
                } else {
                    // The hover state is remembered inside this Row, so it only exists when a lead
                    // is given.
                    Row {
                        val hover = remember { MutableInteractionSource() }
                        val hovered by hover.collectIsHoveredAsState()
                        Text(
                            lead.first,
                            color = if (hovered) K.ink else K.ink2,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            textDecoration = if (hovered) TextDecoration.Underline else null,
                            modifier = Modifier.hoverable(hover)
                                .clickable(onClick = lead.second),
                        )
                        // The separator is added only for a non-blank line, so a lead with an
                        // empty line shows no dangling dot.
                        if (line.isNotBlank()) Text(" · $line", color = K.ink2, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * A song-list page: a header, an action row and the song table. Liked songs
 * hand it their add dates.
 */
@Composable
private fun SongListPage(
    page: Page,
    kind: String,
    title: String,
    cover: String?,
    heart: Boolean,
    songs: List<Song>,
    context: PlayContext,
    empty: String,
    addedAt: Map<String, Long>? = null,
    save: Pair<String, () -> Unit>? = null,
) {
    // The selection is remembered against the current song list, and the table below receives it.
    val selection = rememberSelection(songs)
    val tableSort = rememberTableSort(page)
    val list = rememberPageList(page)

    // This single entry point serves the Play and Shuffle buttons and row clicks from the table.
    // Each call passes the whole list, so playback continues past the clicked song.
    fun play(i: Int, shuffle: Boolean = false) {
        // This guard makes both buttons do nothing on an empty list.
        if (songs.isEmpty()) return
        // Shuffle ignores the index, so play(0, shuffle = true) shuffles the full list.
        if (shuffle) Player.shuffleAll(songs, context)
        else Player.playAll(songs, i, context)
    }

    LazyColumn(Modifier.fillMaxSize(), state = list) {
        // No icon or lead is passed, so the header line is only the count-and-length text.
        coverHeader(kind, title, cover, heart, countAndLength(songs))

        item(key = "actions") {
            // The play buttons are enabled only when the list has songs.
            ActionRow(
                context,
                songs.isNotEmpty(),
                { play(0) },
                { play(0, shuffle = true) },
                save,
                { at -> SongMenus.showList(songs, at, title) },
                download = { DownloadDisc(songs, null) },
            )
        }

        // The empty note is an extra item above the table, and the table is still added with an
        // empty list.
        if (songs.isEmpty()) item(key = "empty") {
            Text(empty, color = K.ink2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
        }

        songTable(songs, selection, context, onPlay = { i -> play(i) }, sort = tableSort, addedAt = addedAt)

        // Trailing space keeps the last row clear of the bottom edge.
        item(key = "end") { Spacer(Modifier.height(32.dp)) }
    }
}

@Composable
fun LikedSongsPage() {
    val liked by LibraryStore.liked.collectAsState()
    // remember(liked) rebuilds the songs only when the flow emits a new list.
    val songs = remember(liked) { liked.map { it.toSong() } }
    val addedAt = remember(liked) {
        // Records without an add date are left out. If none has one, the map becomes null instead
        // of empty, and the table gets no dates at all.
        liked.mapNotNull { r -> r.addedAt?.let { r.videoId to it } }.toMap().takeIf { it.isNotEmpty() }
    }
    // No save action is passed, so the action row gets the default null here.
    SongListPage(
        Page.LikedSongs,
        kind = "Playlist", title = "Liked songs", cover = null, heart = true,
        songs = songs,
        context = PlayContext("Liked songs", "liked", PlayContext.Kind.LIBRARY),
        empty = "Songs you like show here. Click the heart on any song.",
        addedAt = addedAt,
    )
}

@Composable
fun MixPage(mix: DailyMixes.Mix) {
    val nav = LocalNav.current
    // The playlists are collected as state, so the save action switches as soon as a matching
    // playlist appears or is removed.
    val playlists by LibraryStore.playlists.collectAsState()
    // Once the library has a playlist named like the mix, the action opens it
    // instead of saving the mix.
    val copy = playlists.firstOrNull { it.name == mix.title }
    // Mixes play under the HOME context with a null second argument, unlike the "liked" id used
    // for liked songs.
    SongListPage(
        Page.Mix(mix),
        kind = "Made for you", title = mix.title,
        cover = mix.covers.firstOrNull(), heart = false,
        songs = mix.songs,
        context = PlayContext(mix.title, null, PlayContext.Kind.HOME),
        empty = "This mix is empty.",
        save = when {
            // For example, a mix titled the same as a library playlist shows "Go to playlist" and
            // opens that playlist's id. This holds even if the mix has no songs.
            copy != null -> "Go to playlist" to { nav.open(Page.Playlist(copy.id)) }
            // An empty mix with no matching playlist gets null, so no save action is offered.
            mix.songs.isNotEmpty() -> "Save to library" to { saveMix(mix) }
            else -> null
        },
    )
}

/**
 * A mood's shelves under its title, with a retry when they fail to load.
 */
@Composable
fun MoodPage(mood: Page.Mood) {
    // Bumping this counter changes a key of produceState, which cancels the running load and
    // starts a new one.
    var tries by remember { mutableIntStateOf(0) }
    // The state starts as null for each new mood or retry, so the page shows only its title while
    // loading.
    val shelves by produceState<Result<List<Pages.Shelf>>?>(null, mood, tries) {
        value = attempt { moodShelves(mood) }
    }
    val list = rememberPageList(mood)
    LazyColumn(Modifier.fillMaxSize(), state = list) {
        item(key = "title") {
            Text(
                mood.title, color = K.ink, fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 8.dp),
            )
        }
        // The Result is read through a local val so the smart cast holds inside the branches.
        when (val loaded = shelves) {
            // While loading, nothing is added between the title and the end spacer.
            null -> {}
            else -> {
                // A successful load with no shelves is shown as the same error as a failure, so
                // the user can retry.
                if (loaded.isFailure || loaded.getOrNull().isNullOrEmpty()) {
                    item(key = "error") { PageError("Couldn't load this page", { tries++ }) }
                } else {
                    // Shelf keys come from their position, so a reload with a different order
                    // reuses keys by index.
                    loaded.getOrThrow().forEachIndexed { i, shelf ->
                        item(key = "shelf$i") {
                            // Each shelf item is mapped to a card every time this item recomposes.
                            CardShelf(shelf.title, shelf.items.map { cardOf(it) })
                        }
                    }
                }
            }
        }
        // The end spacer is added in every state, including loading and error.
        item(key = "end") { Spacer(Modifier.height(32.dp)) }
    }
}

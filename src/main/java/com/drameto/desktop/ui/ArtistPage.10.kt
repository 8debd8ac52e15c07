/*
 * Shows an artist screen as one lazy list driven by the state flow of an ArtistModel. ArtistPage
 * builds a play queue from the popular songs plus songs of the latest release found in the popular
 * album. It wraps that queue in a PlayContext whose callback plays by index through the model. The
 * library's song flow decides the follow flag and which saved songs credit this artist. A loading
 * or error state replaces the whole body; otherwise the hero, actions, popular rows and
 * discography follow.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.play.PlayContext

@Composable
fun ArtistPage(artistId: String, onBack: () -> Unit) {
    val language = LocalStrings.current.lang
    // Keyed on both artist and language, so changing either builds a fresh model, while
    // recompositions for the same pair reuse it.
    val model = remember(artistId, language) { ArtistModel(artistId, language) }
    val state by model.state.collectAsState()
    val playbackItems = remember(state.popular, state.popularAlbum, state.latestRelease) {
        artistPlaybackItems(state)
    }
    // Rebuilt whenever the queue or name changes, so the context never holds a stale list.
    val context = remember(model, state.name, playbackItems) {
        PlayContext(PlaySourceRef.artist(artistId), state.name, playbackItems) { index -> model.play(index) }
    }
    val library = LocalLibrary.current.songs.collectAsState(initial = emptyList())
    val isFollowed = state.artistId in library.value.map { it.id }
    // Keyed on artistId, so opening another artist starts with the popular list collapsed.
    var all by remember(artistId) { mutableStateOf(false) }
    val name = state.name
    // Songs in the library that belong to this artist.
    val theirs = library.value.filter { song -> song.artists.any { it.id == artistId } }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 110.dp)) {
        item { NavRow(onBack) }
        when {
            state.loading -> item { PageLoading() }
            // This branch is reached only when error was non-null at the check.
            state.error != null -> item { PageError(state.error!!, model::reload) }
            else -> {
                item { ArtistHero(state.name, state.subscribers, state.picture, isFollowed) }
                item {
                    ActionRow(
                        context,
                        state.popular.isNotEmpty(),
                        { model.play(0) },
                        { model.play(0, true) },
                        (if (isFollowed) "Following" else "Follow") to { model.setFollowed(!isFollowed) },
                        { at -> SongMenus.showList(state.popular, at, name) },
                    )
                }
                state.latestRelease?.also { release ->
                    item { LatestReleaseCard(release) }
                }
                // The Show all/Show less text below flips the same flag that limits these rows.
                songRows(state.popular, context, showAll = all) { i -> model.play(i) }
                item {
                    Text(
                        if (all) "Show less" else "Show all",
                        Modifier.padding(horizontal = 24.dp, vertical = 12.dp).clickableNoRipple { all = !all },
                        color = K.ink2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The section is left out when no library song credits this artist.
                if (theirs.isNotEmpty()) {
                    item { LikedByArtist(theirs, name, state.picture) }
                }
                item { Discography(state) }
            }
        }
    }
}

/**
 * The result has the popular songs first, then songs of the latest release. For example, popular
 * [a, b], release songIds {b, c} and album songs [b, c, d] give [a, b, b, c]. distinctBy keeps
 * first occurrences, so that becomes [a, b, c]. If the release or album is null, only popular
 * songs remain.
 */
private fun artistPlaybackItems(artistState: ArtistState): List<com.drameto.data.model.Song> {
    val latestSongs = artistState.latestRelease?.let { release ->
        artistState.popularAlbum?.songs?.filter { it.id in release.songIds }.orEmpty()
    }.orEmpty()
    return (artistState.popular + latestSongs).distinctBy { it.id }
}

@Composable
private fun ArtistHero(name: String, subscribers: String, picture: String, followed: Boolean) {
    Row(Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Artwork(picture, 96.dp)
        Spacer(Modifier.width(16.dp))
        Column {
            if (followed) {
                Text("FOLLOWED", color = K.Primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(name, color = K.Ink1, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            // An empty subscriber string hides the line instead of leaving a blank gap.
            if (subscribers.isNotEmpty()) Text(subscribers, color = K.ink3, fontSize = 14.sp)
        }
    }
}

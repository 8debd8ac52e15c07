/*
 * Shows a card about the current song's podcast show or, otherwise, its artist. The podcast branch
 * is taken when the artist id has the MPSP prefix or Podcasts.isEpisode matches the video id. Each
 * branch keeps its loaded data in remembered state and fills it from a LaunchedEffect. Nothing is
 * drawn until that state is non-null. Clicking the card opens the show or artist page through
 * LocalNav.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Artwork

@Composable fun AboutArtist(song: Song) {
    val nav = LocalNav.current
    val aid = song.artistId
    // Podcast episodes get an "About the show" card that opens the show page.
    if (aid?.startsWith("MPSP") == true || Podcasts.isEpisode(song.videoId)) {
        // Keyed on the episode so a previously loaded show doesn't linger.
        val show = remember(song.videoId) { mutableStateOf<PodcastShow?>(null) }
        LaunchedEffect(song.videoId) {
            // The effect restarts whenever the video id changes, and a lookup that yields nothing
            // leaves the state null, so no card appears.
            show.value = attempt { loadPodcastShow(song) }.getOrNull()
        }
        // Returning here emits no UI while loading; writing show.value recomposes this function,
        // and the card appears then.
        val s = show.value ?: return
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(K.raised)
                .clickable { nav.open(Page.Show(s.browseId)) },
        ) {
            Box(Modifier.fillMaxWidth().height(180.dp)) {
                Artwork(s.thumbnailUrl, Modifier.fillMaxSize(), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                Text(
                    "About the show", Modifier.padding(16.dp),
                    color = K.ink, fontWeight = FontWeight.Bold,
                )
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(s.title, color = K.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Author line only when it is non-blank and differs from the title.
                s.author.takeIf { it.isNotBlank() && it != s.title }?.let {
                    Text(it, color = K.ink2, fontSize = 13.sp)
                }
                s.description?.let {
                    Text(it, color = K.ink3, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
                }
            }
        }
        // Without this return, episodes would also go through the artist lookup below.
        return
    }
    // Keyed on the song so a previously loaded artist page doesn't linger.
    val found =
        remember(song.videoId) { mutableStateOf<Pair<String, ArtistPage>?>(null) }
    // The effect also restarts on an artistId change, while the state is keyed only on videoId, so
    // the old card stays until the new load writes over it.
    LaunchedEffect(song.videoId, song.artistId) {
        // With no parsed artist names, name is empty and the lookup by name is skipped.
        val name = song.artist.artistNames().firstOrNull() ?: ""
        var id = song.artistId
        // Without an artist id, look one up by the first artist name.
        if (id == null) {
            if (name.isNotBlank()) id = attempt { resolveArtistId(song, name) }.getOrNull()
        }
        // MPSP-prefixed ids are discarded here, even one just found by name, so found stays null
        // and no card shows. Storing the id with the page keeps the click target tied to the page
        // that loaded.
        found.value = id?.takeIf { !it.startsWith("MPSP") }?.let { i ->
            attempt { loadArtistPage(i) }.getOrNull()?.let { i to it }
        }
    }
    val (id, p) = found.value ?: return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(K.raised)
            .clickable { nav.open(Page.Artist(id)) },
    ) {
        Box(Modifier.fillMaxWidth().height(180.dp)) {
            com.drameto.desktop.Artwork(p.thumbnailUrl, Modifier.fillMaxSize(), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            Text(
                "About the artist", Modifier.padding(16.dp),
                color = K.ink, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // When the page has no name, the song's raw artist string is shown instead.
            Text(p.name ?: song.artist, color = K.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            p.description?.let {
                Text(
                    it, color = K.ink3, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 4,
                )
            }
        }
    }
}

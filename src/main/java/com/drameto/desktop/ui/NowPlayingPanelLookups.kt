/*
 * The loads behind the now-playing "About" card (AboutArtist in NowPlayingPanel.6): the podcast
 * show an episode belongs to, an artist's id when the song carries none, and the artist's page.
 * Each is a suspend call the card wraps in attempt, so a failure leaves the card out.
 */
package com.drameto.desktop.ui

import com.drameto.data.MusicRepository
import com.drameto.data.artist
import com.drameto.data.lookupArtistId
import com.drameto.data.model.ArtistPage
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts

/** Every artist name in this byline (see [artistNames]). */
fun String.artistNames(): List<String> = com.drameto.desktop.ui.artistNames(this)

/**
 * The show [song] is an episode of: its own MPSP artist id, else the show id of the episode record
 * kept for it (played or saved); null when neither is known.
 */
suspend fun loadPodcastShow(song: Song): PodcastShow? {
    val id = song.artistId?.takeIf { it.startsWith("MPSP") }
        ?: Podcasts.progress.value[song.videoId]?.episode?.showBrowseId
        ?: Podcasts.saved.value.firstOrNull { it.episode.videoId == song.videoId }?.episode?.showBrowseId
        ?: return null
    return Podcasts.show(id).show
}

/** The channel id of [song]'s artist: from its watch queue, else from an artist search for [name]. */
suspend fun resolveArtistId(song: Song, name: String): String? = lookupArtistId(song.copy(artist = name))

/** The artist page behind [id]. */
suspend fun loadArtistPage(id: String): ArtistPage? = MusicRepository.artist(id)

/*
 * The share link of a list page (artist, album, playlist or show) and the small menu of a podcast
 * show opened from a byline.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts

/**
 * The YouTube Music link of the page behind [id]: browse pages (artists, albums, shows) by their
 * browse id, playlists by their list id. Null for ids with no page there (own playlists).
 */
fun listLinkOf(id: String): String? = when {
    id.startsWith("UC") || id.startsWith("MPRE") || id.startsWith("MPSP") ->
        "https://music.youtube.com/browse/$id"
    id.startsWith("VL") -> "https://music.youtube.com/playlist?list=${id.removePrefix("VL")}"
    id.startsWith("PL") || id.startsWith("OLAK") || id.startsWith("RD") || id == "LM" ->
        "https://music.youtube.com/playlist?list=$id"
    else -> null
}

/** The menu of [show] at [at]: Open through [nav], Follow or Unfollow, with the show's copyable link. */
fun openShowMenu(show: PodcastShow, at: Offset, nav: Nav) {
    val followed = Podcasts.subscriptions.value.any { it.browseId == show.browseId }
    SongMenus.showList(
        emptyList(), at, show.title,
        listOf(
            "Open" to { nav.open(Page.Show(show.browseId)) },
            (if (followed) "Unfollow" else "Follow") to { Podcasts.setFollowed(show, !followed) },
        ),
        listLinkOf(show.browseId),
    )
}

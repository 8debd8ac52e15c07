/*
 * Reads the current page from the navigator and the connectivity flag, then renders the matching
 * page composable. Only Home, Explore, Search, Podcasts and Radio check connectivity; the rest
 * render either way.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.drameto.desktop.play.Online
import com.drameto.desktop.ui.settings.SettingsPage

// Picks the screen for the current navigation page and shows an offline message
// where a page needs the network.
@Composable
fun PageBody() {
    val nav = LocalNav.current
    // Both values are collected as state, so a change to either recomposes and reselects; going
    // offline while on Home swaps HomePage for OfflineMessage without navigating.
    val page by nav.page.collectAsState()
    val online by Online.now.collectAsState()
    // Binding page to p lets the data-carrying variants smart-cast, which the delegated property
    // alone cannot.
    when (val p = page) {
        Page.Home -> if (online) HomePage() else OfflineMessage()
        Page.Explore -> if (online) ExplorePage() else OfflineMessage()
        is Page.Search -> {
            // Search needs the network; offline it shows the same plain message
            // as the other online pages.
            if (online) SearchPage(p) else OfflineMessage()
        }
        // Library, liked songs, downloads and episodes render without checking connectivity.
        Page.Library -> LibraryPage()
        Page.LikedSongs -> LikedSongsPage()
        Page.Downloads -> DownloadsPage()
        Page.YourEpisodes -> YourEpisodesPage()
        is Page.Episode -> EpisodePage(p.videoId)
        Page.LocalFiles -> LocalFilesPage()
        Page.Podcasts -> if (online) PodcastsPage() else OfflineMessage()
        is Page.Show -> ShowPage(p.browseId)
        is Page.Book -> BookPage(p.id)
        Page.Radio -> if (online) RadioPage() else OfflineMessage()
        Page.History -> HistoryPage()
        Page.Replay -> ReplayPage()
        // From here on, each variant passes its own fields to its page.
        Page.SpeedDial -> SpeedDialPage()
        is Page.Cards -> CardsPage(p.title, p.items)
        is Page.Wrapped -> WrappedPage(p.year)
        is Page.Smart -> SmartPage(p.id)
        is Page.Album -> CollectionPage(p.browseId)
        is Page.Playlist -> CollectionPage(p.id)
        is Page.Artist -> ArtistPage(p.browseId)
        is Page.Mood -> MoodPage(p)
        is Page.Gridded -> GriddedPage(p)
        is Page.Mix -> MixPage(p.mix)
        is Page.Settings -> SettingsPage(p)
    }
}

/*
 * Applies the "Hide explicit tracks" setting to catalogue results: songs, shelves, search rows and
 * artist pages lose their explicit entries while the setting is on, and pass unchanged while it is
 * off.
 */
package com.drameto.data

import com.drameto.data.model.ArtistPage
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings

/**
 * The explicit-content filter. Only entries marked explicit are dropped; an entry whose
 * explicitness is unknown stays.
 */
object ContentFilter {
    /** Whether explicit entries are hidden now (Library settings). */
    val hideExplicit: Boolean get() = AppSettings.library.value.hideExplicit

    fun songs(list: List<Song>): List<Song> =
        if (!hideExplicit) list else list.filterNot { it.isExplicit == true }

    /** Shelves without their explicit cards; a shelf left empty is dropped. */
    fun shelves(list: List<HomeShelf>): List<HomeShelf> {
        if (!hideExplicit) return list
        return list.mapNotNull { shelf ->
            val kept = shelf.items.filterNot { it.explicit }
            when {
                kept.size == shelf.items.size -> shelf
                kept.isEmpty() -> null
                else -> shelf.copy(items = kept)
            }
        }
    }

    fun results(list: List<SearchResult>): List<SearchResult> {
        if (!hideExplicit) return list
        return list.filterNot {
            when (it) {
                is SearchResult.TopTrack -> it.song.isExplicit == true
                is SearchResult.Track -> it.song.isExplicit == true
                is SearchResult.Browse -> it.item.explicit
            }
        }
    }

    /** The page with its songs and shelves filtered. */
    fun artist(page: ArtistPage): ArtistPage {
        if (!hideExplicit) return page
        return page.copy(songs = songs(page.songs), sections = shelves(page.sections))
    }
}

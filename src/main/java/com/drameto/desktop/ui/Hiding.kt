/*
 * Decides whether a shelf card is filtered out, by combining the hidden list with the dislike
 * check.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.ShelfItem

/** Whether a shelf card should be hidden: cards without a browse id hide by
 * their video id, their byline artist or the dislike state; channel cards
 * ("UC…") hide by the hidden-artist rules; other browse cards hide by their
 * byline artist. */
fun hidesCard(
    item: ShelfItem,
    hidden: HiddenList,
    disliked: (String) -> Boolean = LibraryStore::isDisliked,
): Boolean {
    val id = item.browseId
    return if (id == null) {
        // A card with neither a browse id nor a video id is never hidden, and the dislike check
        // runs only if the hidden list does not already hide the card.
        item.videoId != null &&
            (hidden.hides(item.videoId, InnertubeParser.artistFromSubtitle(item.subtitle)) ||
                disliked(item.videoId))
    } else if (id.startsWith("UC")) {
        // Channel cards pass both their title and their id to the artist rules.
        hidden.hidesArtist(item.title, id)
    } else {
        hidden.hidesArtist(InnertubeParser.artistFromSubtitle(item.subtitle))
    }
}

/*
 * Builds the artist page as lazy list items: the banner always comes first, then either an error
 * item that ends the list, or the actions, latest release, popular songs, liked songs, albums,
 * extra shelves, fans-also-like and about sections, each added only when its data is present. The
 * section helpers read ArtistState through State, so view-all clicks use the values current at
 * click time.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayContext

/** One card shelf per extra section; "view all" opens the full list. */
@Composable
private fun LazyItemScope.moreShelfItem(shelf: HomeShelf, nav: Nav) {
    // View all opens the shelf's raw items, not the mapped cards.
    val cards = shelf.items.map { cardOf(it) }
    CardShelf(title = shelf.title, cards = cards, onViewAll = { nav.open(Page.Cards(shelf.title, shelf.items)) })
}

/** Fans also like */
@Composable
private fun LazyItemScope.fansItem(nav: Nav, state: State<ArtistState>) {
    // Every card's subtitle is replaced with "Artist".
    val cards = state.value.fansAlsoLike.map { cardOf(it).copy(subtitle = "Artist") }
    CardShelf(
        title = "Fans also like",
        cards = cards,
        onViewAll = { nav.open(Page.Cards("Fans also like", state.value.fansAlsoLike)) },
    )
}

/** About */
@Composable
private fun LazyItemScope.aboutItem(name: String, state: State<ArtistState>) {
    AboutCard(name, state.value.picture, state.value.sub, state.value.bio)
}

/** Builds the artist page body as lazy list items. */
private fun LazyListScope.artistPageContent(
    latest: LatestRelease?, popular: List<Song>, selection: Selection, context: PlayContext, pool: List<Song>,
    theirs: List<Song>, barWash: Color, state: State<ArtistState>, fromArt: State<Color?>,
    name: String, model: ArtistModel, isFollowed: Boolean, all: MutableState<Boolean>, nav: Nav,
) {
    item(key = "banner") { bannerItem(barWash, state, fromArt, name) }
    // An error replaces the page only when no popular songs exist; an error alongside loaded
    // popular songs still shows the full page.
    if (state.value.error != null && state.value.popular.isEmpty()) {
        item(key = "error") { errorItem(model, state) }
        // Returning here also skips the end spacer.
        return
    }

    item(key = "actions") { actionsItem(context, model, isFollowed, state, name) }

    if (latest != null) item(key = "latest") { latestReleaseItem(latest) }

    if (popular.isNotEmpty()) {
        item(key = "popular") { PopularHeader() }
        songTable(popular, selection, context, thirdColumn = ThirdColumn.ALBUM, onPlay = { popularSongClick(model, it) })
        // The toggle depends on pool size, not on popular: 11 pooled songs show it, 10 do not.
        if (pool.size > 10) item(key = "more") { moreItem(all) }
    }

    if (theirs.isNotEmpty()) { item(key = "liked") { likedItem(theirs, name, state) } }

    if (state.value.albums.isNotEmpty()) { item(key = "albums") { albumsItem(state) } }

    // Index keys give "more-0", "more-1", which stay distinct from the "more" toggle key.
    state.value.more.forEachIndexed { index, shelf ->
        item(key = "more-$index") { moreShelfItem(shelf, nav) }
    }

    // "Fans also like"
    if (state.value.fansAlsoLike.isNotEmpty()) { item(key = "fans") { fansItem(nav, state) } }

    // About section, shown when there is a bio or a listener count.
    val sub = state.value.sub
    val bio = state.value.bio
    // Either value alone being non-null is enough to show the section.
    if (bio != null || sub != null) { item(key = "about") { aboutItem(name, state) } }

    item(key = "end") { EndSpacer() }
}

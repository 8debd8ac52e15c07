/*
 * The "Show all" page of a shelf: its title and every item of the shelf as a wrapping grid of
 * cards (opened from an artist's shelves, "Fans also like" and the like); a shelf's full grid behind
 * its "more" button (an artist's albums) loads every page of it first.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.drameto.data.artistItems
import com.drameto.data.model.ShelfItem

/** [items] under [title], as a grid of cards. */
@Composable
fun CardsPage(title: String, items: List<ShelfItem>) {
    val list = rememberPageList(Page.Cards(title, items))
    LazyColumn(Modifier.fillMaxSize(), state = list) {
        item(key = "title") { PageTitle(title) }
        item(key = "grid") { CardGrid(items.map { cardOf(it) }) }
        item(key = "end") { PageEnd() }
    }
}

/** The full grid of [p] (an artist's albums): every page of its browse, through [artistItems]. */
@Composable
fun GriddedPage(p: Page.Gridded) {
    var tries by remember { mutableIntStateOf(0) }
    val items by produceState<Result<List<ShelfItem>>?>(null, p, tries) {
        value = attempt { artistItems(p.browseId, p.params.orEmpty()) }
    }
    when (val loaded = items) {
        null -> PageLoading()
        else -> loaded.getOrNull()?.let { CardsPage(p.title, it) } ?: PageError("Couldn't load this page") { tries++ }
    }
}

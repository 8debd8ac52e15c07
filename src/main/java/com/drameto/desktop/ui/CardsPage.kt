/*
 * The "Show all" page of a shelf: its title and every item of the shelf as a wrapping grid of
 * cards (opened from an artist's shelves, "Fans also like" and the like).
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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

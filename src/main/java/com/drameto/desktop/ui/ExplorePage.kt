/*
 * Shows the Explore screen as one lazy list driven by the model's state. Entering composition
 * starts a load, and each new state recomposes the list into either an error with retry or moods,
 * shelves and an end marker.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One shared model, created on first use.
private val exploreModel by lazy { ExploreModel() }

@Composable
fun ExplorePage(model: ExploreModel = exploreModel) {
    val state by model.state.collectAsState()
    // Starts at 0 for the first load; each retry adds one, which gives the effect below a new key.
    var tries by remember { mutableStateOf(0) }
    // Keyed on `tries` so the Retry button reruns this effect — keying on
    // Unit would run it exactly once, and the button would silently do
    // nothing.
    LaunchedEffect(tries) { model.load() }
    val list = rememberPageList(Page.Explore)

    LazyColumn(modifier = Modifier.fillMaxSize(), state = list) {
        item(key = "title") {
            PageTitle("Explore")
        }
        // The error replaces content only when there is nothing to show; with some moods or
        // shelves loaded, the error is ignored and the partial content renders.
        if (state.error != null && state.moods.isEmpty() && state.shelves.isEmpty()) {
            item(key = "error") { PageError(state.error!!) { tries++ } }
        } else {
            if (state.moods.isNotEmpty()) {
                item(key = "moods") {
                    Column(Modifier.padding(horizontal = 24.dp)) {
                        Text(
                            "Moods and genres", color = K.ink,
                            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(bottom = 16.dp),
                        )
                        MoodTiles(state.moods)
                    }
                }
            }
            // Item keys use the index, so a shelf is matched by its position across loads, not by
            // its identity.
            state.shelves.forEachIndexed { index, shelf ->
                item(key = "shelf$index") {
                    // Cards are rebuilt from the shelf items on every recomposition of this item.
                    CardShelf(title = shelf.title, cards = shelf.items.map { it.cardOf() })
                }
            }
            item(key = "end") { PageEnd() }
        }
    }
}

/*
 * The list state of a page's LazyColumn: it comes back at the scroll the page was left at
 * (Nav.scrollOf), saves its scroll when the page goes (SaveScrollOnDispose), and is published in
 * PageHead.list so the shell's scrollbar and the top bar's mini header can follow it.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** The scroll state for [page]'s list, restored, saved and published as described above. */
@Composable
fun rememberPageList(page: Page): LazyListState {
    val nav = LocalNav.current
    // Packed as first visible index * 100000 + offset, as SaveScrollOnDispose writes it.
    val saved = remember(page) { nav.scrollOf(page) }
    val state = remember(page) { LazyListState() }
    // A page saved at the top has nothing to restore.
    val restored = remember(page) { mutableStateOf(saved == 0) }
    LaunchedEffect(state) {
        if (!restored.value) {
            // The items arrive after the first frames (pages load), so wait until the saved index
            // exists before scrolling to it.
            val index = saved / 100000
            snapshotFlow { state.layoutInfo.totalItemsCount }.first { it > index }
            state.scrollToItem(index, saved % 100000)
            restored.value = true
        }
    }
    DisposableEffect(state) { SaveScrollOnDispose(nav, page, saved, state, restored) }
    DisposableEffect(state) {
        PageHead.list.value = page to state
        onDispose { if (PageHead.list.value?.second === state) PageHead.list.value = null }
    }
    return state
}

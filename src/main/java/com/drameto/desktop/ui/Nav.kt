/*
 * Keeps the current page as a StateFlow plus back and forward stacks; open pushes the current page
 * onto back and clears forward, while back and forward move pages between the two stacks. Each
 * stack change calls flags, so canBack and canForward follow the stacks. Per-page scroll offsets
 * and the shelf item that led to each browse id are kept in maps for screens to read later.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.drameto.data.model.ShelfItem
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.SidePanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Navigation stack with back/forward, plus the remembered scroll of each page and
 * the shelf items that led to each browse id.
 */
class Nav {
    private val back = ArrayDeque<Page>()
    private val forward = ArrayDeque<Page>()
    private val scrolls = HashMap<Page, Int>()
    private val hints = HashMap<String, ShelfItem>()

    private val _page = MutableStateFlow<Page>(Page.Home)
    val page = _page.asStateFlow()
    private val _canBack = MutableStateFlow(false)
    val canBack = _canBack.asStateFlow()
    private val _canForward = MutableStateFlow(false)
    val canForward = _canForward.asStateFlow()

    /**
     * Back history keeps at most 50 pages, and the oldest is dropped first.
     */
    private companion object { const val MAX = 50 }

    @Synchronized
    fun open(p: Page) {
        FullScreen.close() // Leave full screen before navigating.
        // Opening the page already shown leaves history unchanged, though full screen is still
        // closed.
        if (p == _page.value) return
        back.addLast(_page.value)
        if (back.size > MAX) back.removeFirst()
        forward.clear() // New branch of history: the forward stack no longer applies.
        _page.value = p
        flags()
    }

    /** Swap the current page without touching the back/forward stacks. */
    @Synchronized
    fun replace(p: Page) { _page.value = p }

    /**
     * Open the page of a shelf item, if it has one. The item is also remembered in
     * [hints] under its browse id — see [hintFor].
     */
    fun open(item: ShelfItem) {
        // A later item with the same browse id overwrites the earlier hint.
        item.browseId?.let { hints[it] = item }
        pageFor(item)?.let { open(it) }
    }

    @Synchronized
    fun back(): Boolean {
        // An empty back stack returns false and leaves the current page and the forward stack as
        // they are.
        val prev = back.removeLastOrNull() ?: return false
        forward.addLast(_page.value)
        _page.value = prev
        flags()
        return true
    }

    @Synchronized
    fun forward(): Boolean {
        val next = forward.removeLastOrNull() ?: return false
        back.addLast(_page.value)
        _page.value = next
        flags()
        return true
    }

    /** Forget a page of the history. */
    @Synchronized
    fun forget(p: Page) {
        // Removes every copy of the page from both stacks but leaves the current page alone, even
        // if it equals p.
        back.removeAll { it == p }
        forward.removeAll { it == p }
        flags()
    }

    /** Vertical scroll of each page, remembered per page. */
    @Synchronized fun scrollOf(p: Page) = scrolls[p] ?: 0
    @Synchronized fun saveScroll(p: Page, px: Int) { scrolls[p] = px }

    /** The [ShelfItem] that led to [browseId], if it's still remembered. */
    fun hintFor(browseId: String): ShelfItem? = hints[browseId]

    private fun flags() {
        _canBack.value = back.isNotEmpty()
        _canForward.value = forward.isNotEmpty()
    }
}

/**
 * Page for a [ShelfItem], chosen by the prefix of its browse id: `UC` artist,
 * `MPSP` show, `MPREb`/`OLAK` album, anything else playlist. Null without a browse id.
 */
fun pageFor(item: ShelfItem): Page? {
    val id = item.browseId ?: return null
    // Checks run in order: MPREbX42 fails UC and MPSP, then matches MPREb and becomes an Album,
    // while XY9 falls through to Playlist.
    return when {
        id.startsWith("UC") -> Page.Artist(id)
        id.startsWith("MPSP") -> Page.Show(id)
        id.startsWith("MPREb") || id.startsWith("OLAK") -> Page.Album(id)
        else -> Page.Playlist(id)
    }
}

/** Go home: open [Page.Home] and put the [SidePanel.NOW] panel back. */
fun goHome(nav: Nav) {
    nav.open(Page.Home)
    DesktopPrefs.setPanel(SidePanel.NOW)
}

/** The shell's [Nav], provided from outside. */
val LocalNav = staticCompositionLocalOf<Nav> { error("No Nav: the shell provides one") }

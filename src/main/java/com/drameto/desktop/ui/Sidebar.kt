/*
 * The window's left column: the main destinations, then the user's library as rows built from
 * LibraryModel (pinned built-in rows first), each drawn by SidebarItemContent. Folded, the same
 * rows shrink to covers (CollapsedSidebarRow). Rows of liked songs and own playlists take dropped
 * songs through DragSongs; a right-click opens the row's menu in the song-menu host.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drameto.data.library.LibraryStore
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import kotlinx.coroutines.flow.merge

/** The built-in rows: their icon and wash. Liked songs keeps the coral default wash. */
private fun builtInLook(kind: LibraryItem.Kind): Pair<ImageVector, List<Color>?>? = when (kind) {
    LibraryItem.Kind.LIKED -> Icons.Rounded.Favorite to null
    LibraryItem.Kind.DOWNLOADS -> Icons.Rounded.Download to DownloadsWash
    LibraryItem.Kind.LOCAL -> Icons.Rounded.Folder to LocalWash
    LibraryItem.Kind.HISTORY -> Icons.Rounded.History to historyWash
    LibraryItem.Kind.SMART -> Icons.Rounded.LibraryMusic to smartWash
    LibraryItem.Kind.EPISODES -> Icons.Rounded.Podcasts to null
    else -> null
}

/** The library as sidebar rows; pinned built-in rows come first, then the rest in library order. */
internal fun libraryRows(items: List<LibraryItem>, unpinned: Set<String>): List<LibraryRow> = items.map { item ->
    val look = builtInLook(item.kind)
    LibraryRow(
        key = item.id, title = item.title, subtitle = item.sub, cover = item.cover, round = item.round,
        page = item.page, icon = look?.first, wash = look?.second,
        pinned = look != null && item.id !in unpinned, builtIn = look != null,
    )
}.sortedBy { !it.pinned }

/** The library rows, rebuilt whenever a store behind them changes. */
@Composable
private fun rememberLibraryRows(): List<LibraryRow> {
    val model = remember { LibraryModel() }
    val state by model.state.collectAsState()
    val unpinned by DesktopPrefs.unpinnedLibrary.collectAsState()
    LaunchedEffect(model) {
        model.filter(LibraryFilter.ALL)
        merge(
            LibraryStore.liked, LibraryStore.playlists, LibraryStore.savedLists, LibraryStore.smartPlaylists,
            NewReleases.followed, Podcasts.subscriptions,
        ).collect { model.refresh() }
    }
    return remember(state, unpinned) { libraryRows(state.items, unpinned) }
}

/** True when [key] names the collection that is playing now. */
internal fun isPlayingRow(key: String, context: Any?): Boolean = (context as? PlayContext)?.browseId == key

/** Forgets a row's drop target when the row leaves the screen. */
internal class DropEffect(private val key: String) {
    fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose { DragSongs.forget(key) }
}

/** Keeps a row's drop target at the row's place in the window. */
internal class DropPositioned(private val key: String) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) = DragSongs.target(key, coords.boundsInWindow())
}

/** Opens a row's menu at the press. */
internal class RightClickAction(private val nav: Nav, private val row: LibraryRow) : (Offset) -> Unit {
    override fun invoke(at: Offset) = openLibraryRowMenu(nav, row, at)
}

/** Opens a row's page. */
internal class OpenRowAction(private val nav: Nav, private val row: LibraryRow) : () -> Unit {
    override fun invoke() = nav.open(row.page)
}

/** Tilts the pin icon. */
internal val PinnedLayer: GraphicsLayerScope.() -> Unit = { rotationZ = 45f }

/** A library row's menu: open it, and pin or unpin a built-in row. */
internal fun openLibraryRowMenu(nav: Nav, row: LibraryRow, at: Offset) {
    val items = buildList {
        add("Open" to { nav.open(row.page) })
        if (row.builtIn) {
            add((if (row.pinned) "Unpin from sidebar" else "Pin to sidebar") to { DesktopPrefs.togglePinnedBuiltIn(row.key) })
        }
    }
    SongMenus.showList(emptyList(), at, from = row.title, extra = items)
}

/** The main destinations above the library. */
private val destinations = listOf(
    Triple("Home", Icons.Rounded.Home, Page.Home),
    Triple("Explore", Icons.Rounded.Explore, Page.Explore),
    Triple("Podcasts", Icons.Rounded.Podcasts, Page.Podcasts),
    Triple("Radio", Icons.Rounded.Radio, Page.Radio),
)

/** Opens a destination; Home also brings back the now-playing panel. */
private fun openDestination(nav: Nav, page: Page) = if (page == Page.Home) goHome(nav) else nav.open(page)

@Composable
private fun DestinationRow(label: String, icon: ImageVector, page: Page, nav: Nav, open: State<Page>, folded: Boolean) {
    val current = open.value == page
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
            .background(if (current) K.raised else Color.Transparent)
            .clickable(onClick = { openDestination(nav, page) })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (folded) Arrangement.Center else Arrangement.Start,
    ) {
        Icon(icon, contentDescription = label, tint = if (current) K.ink else K.ink2, modifier = Modifier.size(22.dp))
        if (!folded) {
            Spacer(Modifier.width(14.dp))
            Text(label, color = if (current) K.ink else K.ink2, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The expanded sidebar. */
@Composable
fun Sidebar(modifier: Modifier) {
    val nav = LocalNav.current
    val page = nav.page.collectAsState()
    val context = PlayQueue.context.collectAsState()
    val rows = rememberLibraryRows()
    Column(modifier.clip(RoundedCornerShape(K.corner)).background(K.panel).padding(8.dp)) {
        destinations.forEach { (label, icon, p) -> DestinationRow(label, icon, p, nav, page, folded = false) }
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.LibraryMusic, contentDescription = null, tint = K.ink2, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(14.dp))
            Text(
                "Your Library", color = K.ink2, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).clickable(onClick = { nav.open(Page.Library) }),
            )
            IconButton(onClick = { DesktopPrefs.setSidebarCollapsed(true) }) {
                Icon(Icons.Rounded.ChevronLeft, contentDescription = "Collapse", tint = K.ink2)
            }
        }
        val content = remember(rows, nav) { SidebarItemContent(rows, nav, page, context) }
        LazyColumn(Modifier.weight(1f)) {
            items(rows.size, key = ItemKeyAt({ (it as LibraryRow).key }, rows)) { content.invoke(this, it) }
        }
    }
}

/** The folded sidebar: destination icons and library covers. */
@Composable
fun CollapsedSidebar(modifier: Modifier) {
    val nav = LocalNav.current
    val page = nav.page.collectAsState()
    val rows = rememberLibraryRows()
    Column(
        modifier.clip(RoundedCornerShape(K.corner)).background(K.panel).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconButton(onClick = { DesktopPrefs.setSidebarCollapsed(false) }) {
            Icon(Icons.Rounded.ChevronRight, contentDescription = "Expand", tint = K.ink2)
        }
        destinations.forEach { (label, icon, p) -> DestinationRow(label, icon, p, nav, page, folded = true) }
        LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            items(rows.size, key = ItemKeyAt({ (it as LibraryRow).key }, rows)) { CollapsedSidebarRow(rows[it], nav, page) }
        }
    }
}

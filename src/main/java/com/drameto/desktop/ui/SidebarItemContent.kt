/*
 * Draws one library row of the sidebar's lazy list from its index. It looks up the LibraryRow,
 * then reads the open page and the playback context from the shared State objects to decide the
 * highlight and the title color. Rows for liked songs and non-imported playlists get a drop key,
 * which hooks them into song dragging through DropEffect and DropPositioned. Click and right-click
 * go to action objects remembered per nav and row, so recomposition reuses them instead of
 * building new lambdas.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.library.LibraryStore
import com.drameto.desktop.Cover

// Item content for the library rows of [Sidebar]'s lazy list.
class SidebarItemContent(
    private val items: List<LibraryRow>,
    private val nav: Nav,
    private val pageDelegate: State<Page>,
    private val contextDelegate: State<Any?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies index, so it must lie within items; the row is read fresh on each
        // invocation.
        val it = items[index]
            val current = pageDelegate.value
            val isOpen = current == it.page
            // playing comes from the row key and the current context value; when true, the title
            // turns coral and a speaker icon follows it.
            val playing = isPlayingRow(it.key, contextDelegate.value)
            // Remembered per item composition so the hover state survives recomposition of the
            // row.
            val interactions = remember { MutableInteractionSource() }
            val hovered by interactions.collectIsHoveredAsState()
            // Only liked songs and non-imported playlists accept dropped songs
            val dropKey = when {
                it.page == Page.LikedSongs -> "liked"
                // An unknown key makes playlist() return null, and null == false is false, so such
                // rows get no drop key, just like imported playlists.
                it.page is Page.Playlist && LibraryStore.playlist(it.key)?.imported == false -> it.key
                else -> null
            }
            // The dropKey != null check matters: with no drag in progress over could be null, and
            // null == null would otherwise highlight every non-droppable row.
            val dropTarget = DragSongs.over.collectAsState().value == dropKey && dropKey != null
            if (dropKey != null) {
                // The effect object is rebuilt only when dropKey changes; DisposableEffect
                // restarts on the same key, and its result is disposed when the row leaves
                // composition.
                val dropEffect = remember(dropKey) { DropEffect(dropKey) }
                DisposableEffect(dropKey) { dropEffect.invoke(this) }
            }
            // The background follows a strict priority. A hovered open row stays K.raised, and a
            // drag over an open playlist shows coral. clip comes before background so the fill
            // takes the rounded corners, and padding comes last so the fill covers the padded
            // area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        when {
                            dropTarget -> K.coral.copy(alpha = 0.25f)
                            isOpen -> K.raised
                            hovered -> K.hover
                            else -> Color.Transparent
                        },
                    )
                    .then(if (dropKey != null) Modifier.onGloballyPositioned(remember(dropKey) { DropPositioned(dropKey) }) else Modifier)
                    .onRightClick(remember(nav, it) { RightClickAction(nav, it) })
                    .hoverable(interactions)
                    .clickable(onClick = remember(nav, it) { OpenRowAction(nav, it) })
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One shape serves both the icon tile and the cover art, so round rows stay round
                // either way.
                val shape = if (it.round) CircleShape else RoundedCornerShape(4.dp)
                if (it.icon != null) {
                    // Icon rows get a 48dp gradient tile. A null wash falls back to coral and a
                    // fixed second color.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(shape)
                            .background(
                                Brush.linearGradient(
                                    it.wash ?: listOf(K.coral, Color(0xFF7A2E8C)),
                                ),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(it.icon, null, tint = Color.White, modifier = Modifier.size(22.dp))
                    }
                } else {
                    // Rows without an icon show their cover art at the same 48dp size.
                    Cover(it.cover, 48.dp, shape)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the 48dp tile and the
                // 12dp spacer.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // With fill = false, a short title takes only its own width, keeping the
                        // playing icon beside it. A long title shrinks and ellipsizes instead of
                        // pushing the icon out.
                        Text(
                            it.title,
                            color = if (playing) K.coral else K.ink,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (playing) {
                            Icon(
                                Icons.AutoMirrored.Rounded.VolumeUp,
                                contentDescription = "Playing",
                                tint = K.coral,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The pin icon appears before the subtitle only for pinned rows.
                        if (it.pinned) {
                            Icon(
                                Icons.Rounded.PushPin,
                                contentDescription = "Pinned",
                                tint = K.coral,
                                modifier = Modifier
                                    .size(12.dp)
                                    .graphicsLayer(PinnedLayer),
                            )
                        }
                        // The subtitle is limited to one line, so every row keeps the same height.
                        Text(
                            it.subtitle,
                            color = K.ink3,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
    }
}

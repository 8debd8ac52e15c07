/*
 * Renders speed-dial shelf items as square tiles in a grid whose column count follows the
 * available width. It has two entry points: a two-row block used inside another page, and a
 * standalone scrolling page. Both measure their width with BoxWithConstraints, turn it into a
 * column count through dialColumns and hand the items to DialGrid. DialGrid splits the items into
 * weighted rows of SpeedDialTile. Each tile gets its open, play and menu actions from cardOf and
 * reads its pinned flag from the AppSettings.ui flow.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.history.SpeedDial
import com.drameto.data.model.ShelfItem
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Artwork

/** Pins [item] to the front of the speed dial, or unpins it; the pins are kept with the interface settings. */
internal fun togglePinned(item: ShelfItem) =
    AppSettings.updateUi { it.copy(pinnedSpeedDial = SpeedDial.togglePin(it.pinnedSpeedDial, item)) }

/** The tile grid: how many 130dp columns fit [width], clamped to between four and ten. */
private fun dialColumns(width: Dp): Int = (width / 130.dp).toInt().coerceIn(4, 10)

/** The two-row speed-dial block; its header is a link into the full [Page.SpeedDial] grid. */
@Composable
fun SpeedDialSection(items: List<ShelfItem>) {
    // The navigator comes from the composition local, so the header click opens the full page
    // without any callback being passed in.
    val nav = LocalNav.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.clip(RoundedCornerShape(6.dp))
                .clickable { nav.open(Page.SpeedDial) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Speed dial", color = K.ink, fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold, maxLines = 1,
            )
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Show all",
                Modifier.size(28.dp), K.ink,
            )
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, 700dp wide gives 700/130 = 5.38, so 5 columns; 400dp gives 3, which is
            // raised to 4; 1500dp gives 11, which is cut to 10.
            val cols = dialColumns(maxWidth)
            // With fewer than cols * 2 items, take returns them all, so the block may show one row
            // or a partial row, and an empty list draws nothing.
            val shown = items.take(cols * 2) // exactly two rows, no more
            DialGrid(shown, cols)
        }
    }
}

/** [items] laid out in rows of [cols]. */
@Composable
private fun DialGrid(items: List<ShelfItem>, cols: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(cols) splits 7 items at 5 columns into rows of 5 and 2; cols is always at least
        // 4 here because dialColumns clamps it.
        for (rowItems in items.chunked(cols)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (item in rowItems) {
                    // Every slot has the same weight, so each tile is (row width - 10dp * (cols -
                    // 1)) / cols wide, and aspectRatio in the tile makes it that tall.
                    Box(Modifier.weight(1f)) { SpeedDialTile(item) }
                }
                // A partial last row keeps its tiles their own size: pad the rest out.
                for (i in 0 until cols - rowItems.size) Box(Modifier.weight(1f))
            }
        }
    }
}

/** The whole speed dial as a page of its own. */
@Composable
fun SpeedDialPage() {
    // Unlike the section, the page passes the full list to the grid with no take, so it grows to
    // as many rows as needed.
    val items = SpeedDialItems.items
    LazyColumn(Modifier.fillMaxSize(), state = rememberPageList(Page.SpeedDial)) {
        item("title") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Speed dial", color = K.ink,
                    fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        item("grid") {
            // The padding applies before the constraints are read, so maxWidth is the width minus
            // 48dp; a 1000dp list gives 952 / 130, so 7 columns.
            BoxWithConstraints(Modifier.fillMaxWidth().padding(24.dp)) {
                DialGrid(items, dialColumns(maxWidth))
            }
        }
        item("end") {}
    }
}

/** One square tile: the card's artwork (circular when the card is round), the title over
 *  a bottom scrim, a pin badge when pinned and a play disc on hover. Click opens the card;
 *  right-click shows the card menu. */
@Composable
private fun SpeedDialTile(item: ShelfItem) {
    val card = cardOf(item)
    val pins by AppSettings.ui.collectAsState()
    // This is recomputed whenever the settings flow emits, so pinning or unpinning elsewhere
    // redraws the badge.
    val pinned = SpeedDial.isPinned(pins.pinnedSpeedDial, item)
    // Remembering the interaction source keeps the same source across recompositions, so the hover
    // state is not reset on each redraw.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // clip comes before background, so the raised colour and the artwork follow the rounded 10dp
    // corners.
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(K.raised)
            .hoverable(interaction)
            .onRightClick { offset -> showCardMenu(card, offset) }
            .clickable(onClick = card.onOpen),
    ) {
        // A round face is inset at 86% from the top; anything else fills the tile.
        if (card.round) {
            // On a 130dp tile the box is about 112dp, the 8dp top padding leaves about 104dp of
            // height, and aspectRatio then makes the circle about 104dp across.
            Artwork(
                item.thumbnailUrl,
                Modifier.fillMaxSize(0.86f).align(Alignment.TopCenter)
                    .padding(top = 8.dp).aspectRatio(1f),
                CircleShape,
            )
        } else {
            Artwork(item.thumbnailUrl, Modifier.fillMaxSize(), RectangleShape)
        }
        // Bottom scrim so the caption stays readable over the artwork.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.8f)),
            ),
        )
        // Explicit badge + title.
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = 10.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge and its 6dp spacer appear only for explicit items; the weighted title
            // takes the rest of the width and ellipsizes after two lines.
            if (item.explicit) {
                ExplicitBadge(color = Color.White)
                Spacer(Modifier.size(6.dp))
            }
            Text(
                item.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        // The pin marker is a 24dp translucent disc at the top-left holding a 14dp icon, so it
        // stays clear of the caption at the bottom. Under the pointer it is the pin switch.
        if (pinned || hovered) {
            Box(
                Modifier.align(Alignment.TopStart).padding(6.dp).size(24.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                    .clickable { togglePinned(item) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (pinned) Icons.Rounded.PushPin else Icons.Outlined.PushPin, if (pinned) "Unpin" else "Pin",
                    Modifier.size(14.dp), Color.White,
                )
            }
        }
        // The play disc is composed only while the pointer is over the tile, so it leaves the
        // layout entirely when the pointer moves off.
        if (hovered) {
            // Sits above the caption row; falls back to opening the card when it has no play action.
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 40.dp)) {
                PlayDisc(size = 36.dp, contentDescription = "Play ${item.title}", onClick = card.onPlay ?: card.onOpen)
            }
        }
    }
}

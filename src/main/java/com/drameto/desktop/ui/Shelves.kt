/*
 * Draws Card values: one tile per card (cover or icon on its wash, title, subtitle, a play disc
 * on hover, right-click menu), a titled horizontal shelf of tiles with an optional "Show all",
 * and a wrapping grid of tiles for full pages.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

/** Width of a card's cover; the tile adds 8 dp of padding on each side. */
private val CoverSize = 160.dp

/** A shelf's heading: [title] in bold with an optional quieter [sub] line. */
@Composable
fun ShelfTitle(title: String, sub: String? = null) {
    Column {
        Text(title, color = K.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (sub != null) Text(sub, color = K.ink3, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * A titled row of cards that scrolls sideways. "Show all" appears when [onViewAll] is given; an
 * empty [title] leaves the heading out.
 */
@Composable
fun CardShelf(
    title: String,
    cards: List<Card>,
    onViewAll: (() -> Unit)? = null,
    sub: String? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        if (title.isNotEmpty()) Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Box(Modifier.weight(1f)) { ShelfTitle(title, sub) }
            if (onViewAll != null) Text(
                "Show all", color = K.ink3, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(role = Role.Button, onClick = onViewAll).padding(4.dp),
            )
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
            items(cards, key = { it.key }) { CardTile(it) }
        }
    }
}

/** Every card as a tile, wrapping onto as many rows as the width needs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CardGrid(cards: List<Card>) {
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        cards.forEach { CardTile(it) }
    }
}

/**
 * One card: its cover (round for artists) or its icon on the wash, then name and sub. A click
 * opens it; the play disc shows on hover when it can play; a right click opens its menu.
 */
@Composable
fun CardTile(card: Card) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val shape = if (card.round) CircleShape else RoundedCornerShape(K.corner)
    Column(
        Modifier.width(CoverSize + 16.dp)
            .clip(RoundedCornerShape(K.corner))
            .background(if (hovered) K.hover else Transparent)
            .hoverable(source)
            .clickable(source, indication = null, role = Role.Button, onClick = card.onOpen)
            .onRightClick { at -> showCardMenu(card, at) }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(Modifier.size(CoverSize)) {
            if (card.cover != null || card.wash == null) Cover(card.cover, CoverSize, shape)
            else Box(
                Modifier.size(CoverSize).clip(shape).background(Brush.linearGradient(card.wash)),
                contentAlignment = Alignment.Center,
            ) {
                card.icon?.let { Icon(it, null, Modifier.size(56.dp), tint = K.ink) }
            }
            card.overlay?.let {
                Text(
                    it, color = K.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(K.panel.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            card.progress?.let { p ->
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(K.track),
                ) { Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(3.dp).background(K.coral)) }
            }
            val play = card.onPlay
            if (play != null && hovered) Box(Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
                PlayDisc(44.dp, "Play ${card.name}", play)
            }
        }
        Text(
            card.name, color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (card.sub.isNotEmpty()) Text(
            card.sub, color = K.ink3, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A card's own menu handler if it has one; otherwise the song menu for a song card, or the list
 * menu with the card's own items.
 */
fun showCardMenu(card: Card, at: Offset) {
    val own = card.onMenu
    when {
        own != null -> own(at)
        card.song != null -> SongMenus.show(listOf(card.song), at)
        card.menu.isNotEmpty() -> SongMenus.showList(emptyList(), at, card.name, card.menu, listLinkOf(card.key))
    }
}

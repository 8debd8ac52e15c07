/*
 * Lays out the side chrome of wide layouts: a player pane on the end edge, a narrow now-playing
 * strip that stands in for it, and a navigation rail on the start edge. Each composable pads for
 * safe-drawing insets on its own side, adds SIDE_MARGIN, then fixes its width. The gutter
 * constants repeat that margin-plus-width sum so other layouts can reserve the same room. NavRail
 * sizes its rows from the height it is given and slides one lens behind the rows, fading it out
 * when no valid tab is selected.
 */
package com.drameto.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.drameto.data.settings.DockLens
import com.drameto.ui.components.Haptics
import com.drameto.ui.components.glass
import com.drameto.ui.components.rememberHaptics
import com.drameto.ui.theme.Icon

private val RAIL_WIDTH = 72.dp       // rail container width
private val RAIL_SLOT = 64.dp        // max row height
private val RAIL_SLOT_MIN = 44.dp    // min row height
private val RAIL_SLOT_NAMED = 56.dp  // rows at least this tall count as named
private val RAIL_GAP = 12.dp         // gap between search orb and dock
private val SIDE_MARGIN = 12.dp      // margin around the side chrome
/**
 * Public because PANE_GUTTER is built from it; changing it shifts the pane and every layout that
 * reserves PANE_GUTTER.
 */
val PANE_WIDTH = 380.dp

/** Full-height surface hosting the player on the end side. */
@Composable
fun PlayerPaneFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape feeds both shadow and clip, so the shadow outline matches the clipped corners.
    val shape = RoundedCornerShape(28.dp)
    // Order matters: insets and margin come before width, so PANE_WIDTH is the surface itself.
    // Shadow comes before clip, so the shadow is not cut off by the clip.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.End))
            .padding(horizontal = SIDE_MARGIN, vertical = 8.dp)
            .width(PANE_WIDTH)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.35f),
                spotColor = Color.Black.copy(alpha = 0.45f),
            )
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        content()
    }
}

/** The narrow strip that replaces the pane while browsing: a reopen arrow,
 *  the cover, play/pause and next. */
@Composable
fun NowPlayingStrip(
    isPlaying: Boolean,
    hasNext: Boolean,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
    cover: @Composable (Modifier) -> Unit,
) {
    val haptics = rememberHaptics()
    // When ink.film is null, the strip falls back to surfaceContainerHigh as its glass tint.
    val ink = dockInk()
    val shape = RoundedCornerShape(36.dp)
    // Centres the fixed-width strip vertically in the full-height, inset-padded column.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.End))
            .padding(horizontal = SIDE_MARGIN, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(STRIP_WIDTH)
                .dockShadow(shape)
                .glass(shape, ink.film ?: MaterialTheme.colorScheme.surfaceContainerHigh)
                .dockHighlight(shape)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StripButton(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Show player", ink.search, onClick = onExpand)
            cover(Modifier.size(56.dp))
            // The haptic pattern is chosen from the state before the toggle. While playing, the
            // press gives PAUSE, then onTogglePlay runs.
            StripButton(
                if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (isPlaying) "Pause" else "Play",
                ink.search,
                onClick = { haptics.pattern(if (isPlaying) Haptics.Pattern.PAUSE else Haptics.Pattern.PLAY); onTogglePlay() },
            )
            // Without a next item, the button is drawn at 40% alpha and clickable is disabled, so
            // neither the NEXT haptic nor onNext fires.
            StripButton(
                Icons.Rounded.SkipNext,
                "Next",
                ink.search.copy(alpha = if (hasNext) 1f else 0.4f),
                enabled = hasNext,
                onClick = { haptics.pattern(Haptics.Pattern.NEXT); onNext() },
            )
        }
    }
}

/**
 * A circular tap target, 48dp by default, holding a 26dp icon. The clip comes before clickable, so
 * the touch ripple stays inside the circle.
 */
@Composable
private fun StripButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    size: Dp = 48.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(26.dp), tint = tint)
    }
}

/** Side navigation: a search orb above a vertical dock of tabs. */
@Composable
fun NavRail(
    tabs: List<ChromeTab>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    searchSelected: Boolean,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
    lens: DockLens = DockLens.STRETCH,
    reduceMotion: Boolean = false,
) {
    val haptics = rememberHaptics()
    val ink = dockInk()
    // maxHeight seen inside is the height left after the start and vertical insets and the 8dp
    // vertical padding.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start))
            .padding(horizontal = SIDE_MARGIN, vertical = 8.dp)
            .width(RAIL_WIDTH),
        contentAlignment = Alignment.Center,
    ) {
        // Adaptive rows: share the column's room, between RAIL_SLOT_MIN and RAIL_SLOT.
        val dockHeight = maxHeight - CHROME_TAB_HEIGHT - RAIL_GAP - DOCK_INSET * 2
        // Rows share the room evenly within the bounds. Example: 400dp for 5 tabs gives 80dp,
        // capped to 64dp; 400dp for 10 tabs gives 40dp, raised to 44dp. With no tabs the division
        // gives an infinite Dp, which coerces to RAIL_SLOT.
        val slotHeight = (dockHeight / tabs.size).coerceIn(RAIL_SLOT_MIN, RAIL_SLOT)
        // Example: a 60dp slot counts as named, a 50dp slot does not. The flag feeds each
        // DockItem's stretch value.
        val named = slotHeight >= RAIL_SLOT_NAMED
        Column(
            verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tick fires only when switching into search; onSearch is called on every press,
            // even while search is already shown.
            SearchOrb(
                selected = searchSelected,
                onClick = remember(searchSelected, haptics, onSearch) {
                    { if (!searchSelected) haptics.tick(); onSearch() }
                },
            )

            // The height is exactly slot times count plus both insets, so after
            // padding(DOCK_INSET) the rows fill the dock with no slack.
            Box(
                modifier = Modifier
                    .width(RAIL_WIDTH)
                    .height(slotHeight * tabs.size + DOCK_INSET * 2)
                    .dockShadow(DOCK_SHAPE)
                    .glass(DOCK_SHAPE, ink.film ?: MaterialTheme.colorScheme.surfaceContainerHigh)
                    .dockHighlight(DOCK_SHAPE)
                    .padding(DOCK_INSET),
            ) {
                // Null when nothing is selected or the index is outside tabs. The lens then fades
                // and no row is marked selected.
                val stretchable = selected?.takeIf { it in tabs.indices }
                // Keeps the lens at the last shown tab while it fades out.
                var resting by remember { mutableIntStateOf(stretchable ?: 0) }
                // Assigned during composition whenever a valid tab exists. When the selection
                // clears, resting keeps the last index, so the lens fades in place instead of
                // sliding to row 0.
                if (stretchable != null) resting = stretchable
                // Reduced motion falls back to the gliding lens.
                val lensLens = if (reduceMotion) DockLens.GLIDE else lens
                // top and bottom are functions read only inside the offset, layout and
                // graphicsLayer blocks, so their changing values are picked up in those phases.
                val (top, bottom) = rememberStretchingLens(resting, slotHeight, lensLens)
                // Fades the lens in or out over 260ms as a valid selection appears or goes away.
                val lensAlpha by animateFloatAsState(
                    if (stretchable != null) 1f else 0f,
                    tween(260, easing = FastOutSlowInEasing),
                    label = "railLensAlpha",
                )
                // Vertical lens: offset by its top edge, sized from top to bottom.
                Box(
                    modifier = Modifier
                        .offset { IntOffset(0, top().roundToPx()) }
                        .layout { measurable, constraints ->
                            val h = (bottom() - top()).roundToPx().coerceAtLeast(0)
                            // Forces the lens to exactly the top-to-bottom span, clamped at zero
                            // in case bottom is above top.
                            val placeable = measurable.measure(constraints.copy(minHeight = h, maxHeight = h))
                            layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                        }
                        .fillMaxWidth()
                        .graphicsLayer {
                            // Example: a span of 1.5 slots gives scaleX of 1 − 0.08 × 0.5 = 0.96.
                            // Two or more slots bottom out at 0.92, and one slot or less stays at
                            // 1.
                            alpha = lensAlpha
                            // Narrows slightly as the lens stretches beyond one slot.
                            scaleX = 1f - 0.08f * ((bottom() - top()) / slotHeight - 1f).coerceIn(0f, 1f)
                        }
                        .clip(LENS_SHAPE)
                        .background(Brush.verticalGradient(listOf(ink.lensTop, ink.lensBottom)))
                        .border(1.dp, Brush.verticalGradient(listOf(ink.rimTop, ink.rimBottom)), LENS_SHAPE)
                )
                // Declared after the lens in the same Box, so the rows draw above it. Each row
                // uses the same slotHeight the lens is measured with.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The tick fires only when picking a different tab, but onSelect runs on every
                    // press. The stretch lambda is remembered per named value, so it is rebuilt
                    // only when the rows cross the named threshold.
                    tabs.forEachIndexed { i, tab ->
                        DockItem(
                            tab = tab,
                            selected = stretchable != null && i == stretchable,
                            modifier = Modifier.fillMaxWidth().height(slotHeight),
                            stretch = remember(named) { { if (named) 0f else 1f } },
                            onClick = remember(i, stretchable, haptics, onSelect) {
                                { if (stretchable == null || i != stretchable) haptics.tick(); onSelect(i) }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Width of the strip's column; STRIP_GUTTER is built from it.
 */
private val STRIP_WIDTH = 72.dp

/** Gutter widths for docked layouts: the chrome plus a margin on both sides. */
val RAIL_GUTTER = SIDE_MARGIN + RAIL_WIDTH + SIDE_MARGIN
/**
 * 12 + 380 + 12 = 404dp. The gutters count only margins and width, not the window insets the
 * chrome also pads for.
 */
val PANE_GUTTER = SIDE_MARGIN + PANE_WIDTH + SIDE_MARGIN
/**
 * 12 + 72 + 12 = 96dp, the same as RAIL_GUTTER because the strip and rail are both 72dp wide.
 */
val STRIP_GUTTER = SIDE_MARGIN + STRIP_WIDTH + SIDE_MARGIN

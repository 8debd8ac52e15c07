/*
 * Renders the collapsed now-playing strip and maps a play context to the page it belongs to. One
 * hover source drives one animated fraction that fades the preview and darkens the overlay, so the
 * two always move together.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.drameto.desktop.play.PlayContext

/**
 * The collapsed now-playing strip. Hovering it fades in a [panelWidth]-wide preview of the
 * panel ([peek]) over a dimmed backdrop; clicking anywhere or the chevron expands it.
 */
@Composable
fun CollapsedNowPlaying(
    panelWidth: Dp,
    onExpand: () -> Unit,
    peek: @Composable () -> Unit
) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Animates between 0 and 1 over 180 ms whenever hover changes, so leaving the strip fades out
    // rather than cutting off.
    val shown by animateFloatAsState(if (hovered) 1f else 0f, tween(180), label = "peek")
    Box(
        modifier = Modifier.fillMaxSize().hoverable(hover),
        contentAlignment = Alignment.Center
    ) {
        // The preview stays composed while any fade remains and leaves composition once the value
        // reaches exactly 0.
        if (shown > 0f) {
            // Anchored at the start edge and allowed to overflow the strip, so the preview
            // keeps the full panel width.
            Box(
                modifier = Modifier.fillMaxSize()
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .requiredWidth(panelWidth)
                    .graphicsLayer {
                        alpha = shown
                    }
            ) {
                peek()
            }
        }
        // Declared after the preview so it draws above it and takes its clicks, which expand the
        // panel instead of reaching the preview; at shown 0.5 the black alpha is 0.175.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f * shown))
                .clickable(onClick = onExpand)
        )
        // Declared last so the chevron sits above the overlay.
        Glyph(
            Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
            "Expand Now playing",
            onClick = onExpand
        )
    }
}

/** The page a play context implies, or null when it has none to navigate to. */
fun pageOf(context: PlayContext): Page? = when (val id = context.browseId) {
    // Without a browse id there is nothing to open, whatever the kind.
    null -> null
    else -> when (context.kind) {
        // Each listed kind reuses the same id for its page, and any other kind yields null.
        PlayContext.Kind.ALBUM -> Page.Album(id)
        PlayContext.Kind.PLAYLIST -> Page.Playlist(id)
        PlayContext.Kind.ARTIST -> Page.Artist(id)
        else -> null
    }
}

/*
 * Draws a one-line panel header: a scrolling title, optional caller content, and a trailing button
 * that either runs the given collapse callback or closes the panel through DesktopPrefs.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LastPage
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.DesktopPrefs
import kotlin.Unit

private const val CARD_TONE = 35.0

/** Header row for a panel: title, optional extra content, then a collapse button or, without one, a close X. */
@Composable
fun PanelHeader(title: String, onImage: Boolean = false, onCollapse: (() -> Unit)? = null, extra: @Composable () -> Unit = {}) {
    // The row spans the full width, and its end padding is half its start padding, so the trailing
    // glyph sits nearer the edge than the title.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title whatever width is left after extra and the glyph. The single
        // line and Clip overflow let the marquee scroll the whole text, pausing 1.5 s between
        // passes.
        Text(
            title,
            Modifier.weight(1f).basicMarquee(
                iterations = Int.MAX_VALUE, repeatDelayMillis = 1500, initialDelayMillis = 1500, velocity = 40.dp
            ),
            color = if (onImage) Color.White else K.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
        // The extra content sits between the title and the button; the default empty lambda adds
        // nothing.
        extra()
        // A null onCollapse selects the close X instead, which calls DesktopPrefs.closePanel()
        // rather than a caller callback.
        if (onCollapse != null) Glyph(Icons.AutoMirrored.Rounded.LastPage, "Collapse Now playing", tint = if (onImage) Color.White else null, onClick = onCollapse)
        else Glyph(Icons.Rounded.Close, "Close panel", tint = if (onImage) Color.White else null, onClick = { DesktopPrefs.closePanel() })
    }
}

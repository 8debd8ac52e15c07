/*
 * Draws one full-width card row with a coral-tinted horizontal gradient, an optional 72dp cover on
 * the left and a two-line text column beside it. Colours and corner radius come from the shared K
 * values, so changing them restyles every card.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

// A card that shows a title and a line of text with an optional cover image.
@Composable
fun WrappedCard(title: String, line: String, cover: String? = null) {
    // Modifier order matters: the first padding sits outside clip and background as a margin,
    // while the last 20dp padding insets the content inside the rounded gradient.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(K.corner))
            .background(Brush.horizontalGradient(listOf(K.coral.copy(alpha = 0.28f), K.raised)))
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // spacedBy only separates present children, so without a cover the text starts right at
        // the inner padding.
        if (cover != null) Cover(cover, 72.dp, RoundedCornerShape(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title is larger and bolder than the line below it, which uses the secondary ink
            // colour.
            Text(title, color = K.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(line, color = K.ink2, fontSize = 14.sp)
        }
    }
}

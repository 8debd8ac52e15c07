/*
 * Draws the top identity block of an artist page in a 340dp box: an optional banner picture, an
 * optional top wash strip, a darkening gradient, and a bottom-left column with a badge, the
 * signature or name, and an optional subtitle. Both inputs arrive as State objects and are read by
 * delegation, so changes to either one recompose this block.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.ArtistIdentity(barWash: Color, stateDelegate: State<ArtistState>, fromArtDelegate: State<Boolean>, name: String) {
    // Reading through the delegate inside composition subscribes this block to later changes of
    // the state.
    val state by stateDelegate
    val fromArt by fromArtDelegate
    Box(Modifier.fillMaxWidth().height(340.dp).background(K.raised2)) {
        // With no picture, only the raised2 background fills the box.
        if (state.picture != null) Banner(state.picture!!)
        // A 72dp strip fades from barWash at the top edge to transparent; it needs both a picture
        // and fromArt to be true.
        if (state.picture != null && fromArt) Box(Modifier.fillMaxWidth().height(72.dp).background(Brush.verticalGradient(listOf(barWash, Color.Transparent))))
        // The gradient stays transparent for the top 30% (about 102dp of 340dp), then ramps to the
        // panel color at 85% alpha, so the bottom text stays readable over the picture.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.30f to Color.Transparent, 1f to K.panel.copy(alpha = 0.85f))))
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Verified, null, Modifier.size(18.dp), tint = Color(0xFF3D91F4))
                Text("Artist", color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // A null result selects the large name headline below instead of the signature image.
            val ink = rememberSignatureInk(state.signature)
            if (ink != null) {
                // The image fits within 110dp of height and at most 520dp of width, and takes the
                // same K.ink tint as the text.
                Image(ink, "$name's signature", Modifier.height(110.dp).widthIn(max = 520.dp), alignment = Alignment.CenterStart, contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(K.ink))
                Text("Signed by $name", color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            } else {
                // Without a signature image the name is shown as a large headline instead
                Text(name, color = K.ink, fontSize = 76.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 76.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The subtitle line is drawn only when sub is non-null.
            state.sub?.let { Text(it, color = K.ink2, fontSize = 14.sp) }
        }
    }
}

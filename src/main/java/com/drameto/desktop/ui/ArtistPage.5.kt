/*
 * Renders an artist's About section: a heading over a rounded card, capped in width, that can hold
 * a banner image, a listener line and a collapsible biography. Banner loads the same image twice:
 * a blurred, faded crop sits behind a fitted copy. If either load errors, Banner hides both
 * layers. AboutCard keeps the bio's expanded flag keyed to the bio text, so new text starts
 * collapsed. When neither listeners nor bio is given, the card shows the artist name instead.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

@Composable
private fun Banner(url: String) {
    // Keyed to url, so a new url resets the flag and gets a fresh attempt. Once it is true,
    // nothing is emitted and the caller's 300dp box stays empty.
    var failed by remember(url) { mutableStateOf(false) }
    if (!failed) {
        // Blurred, faded copy fills the frame behind the fitted image.
        Box(Modifier.fillMaxSize()) {
            // Crop fills the whole frame, so this layer also covers the bands that the Fit copy
            // above leaves around images of another aspect ratio.
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(54.dp)
                    .alpha(0.52f),
                onState = { state -> if (state is AsyncImagePainter.State.Error) failed = true },
            )
            // Declared second, so it draws on top of the blurred layer.
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
                onState = { state -> if (state is AsyncImagePainter.State.Error) failed = true },
            )
        }
    }
}

@Composable
fun AboutCard(name: String, picture: String?, listeners: String?, bio: String?) {
    // Keyed to bio, so switching to another artist's text collapses it again.
    var open by remember(bio) { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "About",
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            color = K.ink,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // widthIn comes before fillMaxWidth, so the card fills the available width only up to
        // 720dp. In a 1000dp area it is 720dp wide; in a 500dp area it is 500dp.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(K.corner))
                .background(K.raised),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (picture != null) {
                // The fixed 300dp height gives Banner's fillMaxSize layers a bounded frame to crop
                // and fit into.
                Box(modifier = Modifier.fillMaxWidth().height(300.dp)) { Banner(picture) }
            }
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (listeners != null) {
                    Text(listeners, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = K.ink)
                }
                if (bio != null) {
                    // Collapsed, the bio shows four lines ending in an ellipsis. Open,
                    // Int.MAX_VALUE removes the limit.
                    Text(
                        bio,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        color = K.ink2,
                        maxLines = if (open) Int.MAX_VALUE else 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The toggle depends on character count, not on rendered lines. A
                    // 241-character bio gets it, while a 240-character one never does.
                    if (bio.length > 240) {
                        Text(
                            if (open) "Show less" else "Read more",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = K.ink,
                            modifier = Modifier.clickableNoRipple { open = !open },
                        )
                    }
                }
                // Fallback so the card body is never blank when it has no details.
                if (bio == null && listeners == null) {
                    Text(name, color = K.ink2)
                }
            }
        }
    }
}

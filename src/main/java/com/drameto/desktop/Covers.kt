/*
 * Builds Compose views for cover art loaded through Coil, plus a polling hook for playback
 * progress. Cover rounds its drawn pixel size up to a fixed tier with coverPx, so one URL maps to
 * only a few requests. Artwork always asks for the largest tier. Both pass the URL through
 * artworkAt and Subsonic.resolveCover.
 */
package com.drameto.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.drameto.data.model.Song
import com.drameto.data.model.artworkAt
import com.drameto.data.subsonic.Subsonic
import kotlinx.coroutines.delay

/**
 * Padding defaults when no provider overrides them: 32 dp below content, none above.
 */
val LocalPageBottom: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 32.dp }
val LocalPageTop: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

@Composable
fun Cover(url: String?, size: Dp, shape: Shape, modifier: Modifier = Modifier) {
    val context = LocalPlatformContext.current
    val density = LocalDensity.current
    // Converts dp to pixels for the current density, then rounds up to a tier; for example, 100 dp
    // at density 2 is 200 px, which becomes 226.
    val px = coverPx(with(density) { size.toPx() })
    // Keyed on the tier, not the raw size, so small size or density changes within one tier reuse
    // the request.
    val request = remember(url, px) {
        ImageRequest.Builder(context).data(Subsonic.resolveCover(artworkAt(url, px))).crisp()
            .crossfade(260).build()
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.High,
        modifier = modifier
            .size(size)
            .aspectRatio(1f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    )
}

@Composable
fun Artwork(url: String?, modifier: Modifier, shape: Shape) {
    val context = LocalPlatformContext.current
    // The drawn size comes from the caller's modifier and is unknown here, so the request always
    // uses BIG_ART_PX.
    val request = remember(url) {
        ImageRequest.Builder(context).data(Subsonic.resolveCover(artworkAt(url, BIG_ART_PX))).crisp()
            .crossfade(260).build()
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.High,
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    )
}

/**
 * Returns the smallest tier at least drawnPx, so 130 px yields 226; anything above 1200 px also
 * gets BIG_ART_PX.
 */
fun coverPx(drawnPx: Float): Int {
    for (tier in listOf(120, 226, 544, BIG_ART_PX)) if (tier >= drawnPx) return tier
    return BIG_ART_PX
}

// Polls the player's position and duration every 250 ms while the song stays the same.
@Composable
fun rememberProgress(song: Song): Progress {
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }
    /**
     * A new videoId cancels the old loop; the first poll runs at once, replacing the previous
     * song's values.
     */
    LaunchedEffect(song.videoId) {
        while (true) {
            pos = Player.positionMs()
            dur = Player.durationMs()
            delay(250)
        }
    }
    return Progress(pos, dur)
}

/**
 * Size.ORIGINAL decodes at the source's own size, so the requested tier alone sets the resolution.
 */
fun ImageRequest.Builder.crisp(): ImageRequest.Builder = size(Size.ORIGINAL)

const val BIG_ART_PX = 1200

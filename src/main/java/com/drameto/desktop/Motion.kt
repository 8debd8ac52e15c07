/*
 * Computes a tint colour from album art for Compose UI and blends it into other colours.
 * rememberCoverColor keeps the extracted colour in state keyed on the URL. Inside a LaunchedEffect
 * it loads a 48-pixel version of the cover through Coil's shared loader, averages its pixels and
 * stores the result, while animateColorAsState eases the returned colour from the fallback toward
 * it.
 */
package com.drameto.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.drameto.data.subsonic.Subsonic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

/** Average colour of the cover at [url], animated in from [fallback]. [rows] limits
 *  sampling to a band of the cover's height, given as fractions of it. */
@Composable
fun rememberCoverColor(
    url: String?, fallback: Color, rows: ClosedFloatingPointRange<Float>? = null,
): Color {
    val ctx = LocalPlatformContext.current
    // Keyed on url, so switching covers drops the old colour and shows the fallback until the new
    // one is extracted.
    var extracted by remember(url) { mutableStateOf<Color?>(null) }
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        val loader = SingletonImageLoader.get(ctx)
        val request = ImageRequest.Builder(ctx).data(Subsonic.resolveCover(url)).size(48).build()
        val bmp = (loader.execute(request) as? SuccessResult)?.image?.toBitmap() ?: return@LaunchedEffect
        var r = 0.0; var g = 0.0; var b = 0.0; var wSum = 0.0
        // Band fractions become clamped pixel rows: 0.8..1.0 on a 48-row bitmap gives 38..47.
        val ys = rows?.let { band ->
            (band.start * bmp.height).toInt().coerceIn(0, bmp.height - 1)..
                (band.endInclusive * bmp.height).toInt().coerceIn(0, bmp.height - 1)
        } ?: (0 until bmp.height)
        // Every row inside a band, every other row across the whole cover.
        val step = if (rows != null) 1 else 2
        for (y in ys step step) {
            for (x in 0 until bmp.width step 2) {
                val c = bmp.getColor(x, y)
                // Channels are unpacked from a packed ARGB int; alpha is ignored.
                val pr = ((c shr 16) and 0xFF) / 255.0
                val pg = ((c shr 8) and 0xFF) / 255.0
                val pb = (c and 0xFF) / 255.0
                val saturation = max(pr, max(pg, pb)) - min(pr, min(pg, pb))
                // A band is a straight average; the whole cover favours saturated,
                // mid-bright pixels.
                val weight = if (rows != null) 1.0
                else 0.05 + saturation * (1.0 - abs(max(pr, max(pg, pb)) - 0.55))
                // Example weights: pure red gets 0.05 + 1 × (1 − 0.45) = 0.6, mid-grey only 0.05.
                r += pr * weight;
                g += pg * weight;
                b += pb * weight;
                wSum += weight
            }
        }
        // Skipped when nothing was sampled, so no division by zero occurs.
        if (wSum > 0) {
            extracted = Color((r / wSum).toFloat(), (g / wSum).toFloat(), (b / wSum).toFloat())
        }
    }
    val target = extracted ?: fallback
    // Returns the animated value, so each change of target eases over 900 ms.
    return animateColorAsState(target, tween(900), label = "cover colour").value
}

/** Blends [into] toward [cover] by [amount]. */
fun tint(cover: Color, into: Color, amount: Float = 0.32f): Color = lerp(into, cover, amount)

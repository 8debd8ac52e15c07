/*
 * Builds pieces of an artist page: a banner image, the artist signature redrawn as white ink, and
 * the release the hero leads with. Banner keeps one Coil request per URL, and rememberSignatureInk
 * runs inkBitmap on the IO dispatcher, restarting only when the signature URL changes.
 * whiteInk moves pixels between Skia's RGBA byte layout and the packed ARGB ints that
 * ArtistSignatures.whiteInk works on. latestRelease takes at most one candidate from the albums
 * and one from the singles, then compares their years.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.drameto.data.covers.ArtistSignature
import com.drameto.data.covers.ArtistSignatures
import com.drameto.data.model.ShelfItem
import com.drameto.desktop.crisp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

@Composable
private fun Banner(url: String) {
    val context = LocalPlatformContext.current
    // Remembered per url, so recompositions reuse the same request instead of building a new one.
    val request = remember(url) { ImageRequest.Builder(context).data(url).crisp().build() }
    // Crop fills the whole area, and the vertical bias of -0.4 keeps the visible part above the
    // centre of the image.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alignment = BiasAlignment(0f, -0.4f),
        filterQuality = FilterQuality.High,
    )
}

/**
 * Loads the signature's white ink off the main thread, keyed on its image URL.
 * Stays null while loading, on failure, or when there is no signature.
 */
@Composable
fun rememberSignatureInk(signature: ArtistSignature?): ImageBitmap? {
    val ink by produceState<ImageBitmap?>(null, signature?.imageUrl) {
        value = signature?.let { s -> withContext(Dispatchers.IO) { inkBitmap(s) } }
    }
    return ink
}

/**
 * Turns a signature image into pure white strokes whose alpha is the ink
 * coverage computed by [ArtistSignatures.whiteInk]. Returns null when the
 * pixels can't be read or no ink is found.
 */
fun whiteInk(input: Bitmap): Bitmap? {
    val w = input.width
    val h = input.height
    val info = ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
    // A row stride of w * 4 keeps the rows packed with no gaps, so pixel p always starts at byte p
    // * 4.
    val raw = input.readPixels(info, w * 4, 0, 0) ?: return null
    // Byte order is R, G, B, A, and alpha moves to the top byte, so the bytes 10, 20, 30, 255
    // become 0xFF0A141E.
    val argb = IntArray(w * h) { p ->
        val o = p * 4
        (raw[o + 3].toInt() and 0xFF shl 24) or
            (raw[o].toInt() and 0xFF shl 16) or
            (raw[o + 1].toInt() and 0xFF shl 8) or
            (raw[o + 2].toInt() and 0xFF)
    }
    val ink = ArtistSignatures.whiteInk(argb, w, h) ?: return null
    // The read buffer is overwritten in place, so every pixel becomes 255, 255, 255 with the ink
    // value's top byte as its alpha.
    for (p in 0 until w * h) {
        val o = p * 4
        raw[o] = 0xFF.toByte()
        raw[o + 1] = 0xFF.toByte()
        raw[o + 2] = 0xFF.toByte()
        raw[o + 3] = (ink[p] ushr 24).toByte() // unpremultiplied white × alpha is just the coverage
    }
    // The output uses the same unpremultiplied RGBA info, so the written alpha is read as straight
    // coverage.
    return Bitmap().also { out ->
        out.allocPixels(info)
        out.installPixels(info, raw, rowBytes = w * 4)
    }
}

/**
 * Picks the release the hero leads with: the first MPRE entry of the albums
 * and of the singles, labelled from its subtitle and dated by the last year
 * found there.
 */
fun latestRelease(state: ArtistState): LatestRelease? {
    // Each list carries a fallback label, used when its subtitle names no kind.
    val candidates = listOf("Album" to state.albumsOnly, "Single" to state.singles)
        .mapNotNull { (paramKind, items) ->
            val item = items.firstOrNull { it.browseId?.startsWith("MPRE") == true }
                ?: return@mapNotNull null
            // The matched word is normalised, so "ep" gives "EP" and "SINGLE" gives "Single".
            val shown = Regex("\\b(EP|Single|Album)\\b", RegexOption.IGNORE_CASE)
                .find(item.subtitle)?.value
                ?.let { if (it.equals("ep", true)) "EP" else it.lowercase().replaceFirstChar { c -> c.uppercase() } }
                ?: paramKind
            // The last year from 1900 to 2099 is used, so "Album • 2019 • 2023" gives 2023.
            val year = Regex("\\b(19|20)\\d{2}\\b").findAll(item.subtitle).lastOrNull()?.value?.toIntOrNull()
            LatestRelease(item, shown, year)
        }
    // Newest dated candidate wins; ties keep the first (maxByOrNull takes the
    // first max), and without any year the first candidate is used.
    return candidates.filter { it.year != null }.maxByOrNull { it.year!! } ?: candidates.firstOrNull()
}

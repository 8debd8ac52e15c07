/*
 * Downloads signature images by following redirects by hand: each hop's URL must pass allowed
 * before a request is made. The body is read under a byte cap, the decoded image must pass sizeOk,
 * and only then is it recoloured. Failed checks return null.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.drameto.data.Http

import java.net.URI
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image

/**
 * Fetches an artist-signature image, decodes it and recolours it with [whiteInk].
 *
 * Host allow-list, size caps and a re-check of every redirect hop keep a bad catalogue
 * entry from making the fetcher load arbitrary URLs.
 */
object SignatureFetch {

    private const val MAX_BYTES: Long = 4_194_304L
    private const val MAX_SIDE: Int = 4096
    /**
     * Pixel ceiling checked by sizeOk; a 4096 by 4096 image passes the side limit, but its
     * 16,777,216 pixels exceed this.
     */
    private const val MAX_PIXELS: Long = 8_000_000L
    /**
     * Total requests per fetch, so a chain of three redirects ends in the null at the bottom of
     * inked.
     */
    private const val MAX_HOPS = 3

    /** Hosts we trust after the HTTPS check. The API host is checked separately. */
    private val ARCHIVES = setOf("upload.wikimedia.org", "raw.githubusercontent.com")

    private const val UA = "Klang/desktop (music player; artist signatures)"

    private val client: OkHttpClient by lazy {
        // Copy of Http.client with redirects off, so every Location is re-validated here.
        Http.client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /** HTTPS + allow-listed host; the host of `api` is allowed as well. */
    fun allowed(url: String, api: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // If api cannot be parsed or has no host, only the archive hosts are accepted.
        val apiHost = runCatching { URI(api).host?.lowercase(Locale.ROOT) }.getOrNull()
        return host in ARCHIVES || (apiHost != null && host == apiHost)
    }

    /** Decoded-bitmap ceiling — a tiny file can claim huge dimensions. */
    fun sizeOk(width: Int, height: Int): Boolean =
        width in 1..MAX_SIDE && height in 1..MAX_SIDE &&
            width.toLong() * height <= MAX_PIXELS

    /** Downloads, decodes, and recolours a signature URL. Blocking I/O — call off-thread. */
    fun inked(url: String, api: String): ImageBitmap? {
        var current = url
        repeat(MAX_HOPS) {
            if (!allowed(current, api)) return null
            client.newCall(
                Request.Builder().url(current).header("User-Agent", UA).build()
            ).execute().use { response ->
                if (response.isRedirect) {
                    // The next hop is checked against the allow-list again.
                    val next = response.header("Location") ?: return null
                    // A path-only Location keeps the current scheme and host; the resolved URL is
                    // then checked by allowed at the top of the next hop.
                    val resolved = URI(current).resolve(next).toString()
                    current = resolved
                    return@repeat
                }
                if (!response.isSuccessful) return null
                val body = response.body
                // An unknown length reports -1 and passes here; the streamed check below still
                // enforces the cap.
                if (body.contentLength() > MAX_BYTES) return null
                val bytes = body.source().let { src ->
                    if (src.request(MAX_BYTES + 1)) return null // larger than cap
                    src.buffer.readByteArray()
                }
                val bitmap = Image.makeFromEncoded(bytes).let { image ->
                    if (!sizeOk(image.width, image.height)) return null
                    Bitmap.makeFromImage(image)
                }
                // A null from whiteInk makes the whole fetch return null.
                return whiteInk(bitmap)?.asComposeImageBitmap()
            }
        }
        return null
    }
}

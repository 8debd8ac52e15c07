/*
 * Finds a drawable signature image for an artist by querying a configurable HTTP API, and
 * separately turns a chosen bitmap into white ink. signatureFor normalizes the API address and
 * checks a shared in-memory cache keyed by address and folded artist name. On a miss it fetches
 * the JSON on the IO dispatcher and hands the body to parse, which keeps only entries whose file
 * name matches the artist and returns the highest-scoring one. parse relies on words, fileWords,
 * nameMatch and drawable to compare names and to turn SVG sources into PNG thumbnail addresses,
 * while whiteInk works on a raw ARGB array with the luma and percentile helpers.
 */
package com.drameto.data.covers

import com.drameto.data.DebugLog
import com.drameto.data.Http
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Looks an artist up in a self-hosted signatures API and turns the answer into
 * an image.
 *
 * All fields of the response are read optionally.
 */
object ArtistSignatures {

    private const val TAG = "ArtistSignatures"

    /** Default API address; the former default is migrated to it in [normalize]. */
    const val DEFAULT_API = "https://signatures.example"
    private const val OLD_API = "https://old-signatures.example"

    /** Width of the Wikimedia PNG thumbnail requested for SVG signatures. */
    private const val RENDER_WIDTH = 960

    /**
     * Wraps a possibly null answer so misses can be stored, since ConcurrentHashMap accepts no
     * null values; a null map lookup then means never asked, while a wrapper holding null means
     * asked and not found.
     */
    private class Optional(val value: ArtistSignature?)

    /** Hit or miss, including misses: "we asked and found nothing" is an answer. */
    private val cache = ConcurrentHashMap<String, Optional>()

    /** Cached answer for [artist], or `null` if it was never looked up. */
    fun cached(artist: String, api: String): ArtistSignature? = cache[key(artist, api)]?.value

    /**
     * A ready-to-draw signature for [artist], or `null` when the API doesn't
     * know the artist or didn't answer. Answers, including empty ones, are
     * cached; failed lookups are not.
     */
    suspend fun signatureFor(artist: String, api: String): ArtistSignature? {
        // An address that normalize rejects ends the lookup before anything is fetched or cached.
        val base = normalize(api) ?: return null
        val k = key(artist, base)
        // Blank names are never fetched or cached.
        if (artist.isBlank()) return null
        // A stored miss also returns null here, without a network call.
        cache[k]?.let { return it.value }

        val body = withContext(Dispatchers.IO) {
            runCatching {
                // The trimmed artist is form-encoded into the query, so spaces become plus signs.
                val url = "$base/v1/signatures?artist=" + URLEncoder.encode(artist.trim(), "UTF-8")
                Http.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    when {
                        resp.isSuccessful -> resp.body.string()
                        // A 404 becomes an empty object, which parse turns into null, so artists
                        // the API doesn't know are cached as misses.
                        resp.code == 404 -> "{}"
                        else -> null // asked but not answered - don't cache
                    }
                }
            }.onFailure { DebugLog.w(TAG, "Lookup for $artist failed", it) }.getOrNull()
        } ?: return null

        // The result is stored even when parse yields null, so a body without usable entries is
        // not requested again until clear.
        return parse(body, artist).also { cache[k] = Optional(it) }
    }

    /** Reachability check against `/v1/health`. */
    suspend fun reachable(api: String): Boolean = withContext(Dispatchers.IO) {
        val base = normalize(api) ?: return@withContext false
        // Any exception during the call yields false through getOrDefault, just as an invalid
        // address does without a request.
        runCatching {
            Http.client.newCall(Request.Builder().url("$base/v1/health").build())
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * Trim, drop trailing slashes, migrate the old default, require an
     * http(s) address.
     */
    fun normalize(api: String): String? {
        // Slashes are trimmed before the comparison, so the old default written with a trailing
        // slash is migrated too.
        val trimmed = api.trim().trimEnd('/').let { if (it == OLD_API) DEFAULT_API else it }
        // Anything not starting with an http or https scheme yields null, which callers treat as
        // having no API.
        return trimmed.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    }

    /** The address as shown for [api]: normalized if valid, otherwise as typed. */
    fun shown(api: String): String = normalize(api) ?: api

    /** Drop every cached answer. */
    fun clear() = cache.clear()

    /* ---------------- Parsing ---------------- */

    /**
     * Picks the best signature in the response. A file only counts when its
     * name names the artist; among those, the name match ranks first, then
     * licence, verification, format and finally a bonus for wide images.
     */
    internal fun parse(body: String, artist: String): ArtistSignature? {
        // Malformed JSON or a missing signatures array gives null rather than an error.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val list = root.optJSONArray("signatures") ?: return null
        // Signature words in the artist's name are ignored, unless nothing else is left.
        val wanted = words(artist).filter { it !in SIGNATURE_WORDS }.ifEmpty { words(artist) }
        // An artist name with no letters or digits cannot match any file, so nothing is scored.
        if (wanted.isEmpty()) return null

        var best: ArtistSignature? = null
        var bestScore = Int.MIN_VALUE
        for (i in 0 until list.length()) {
            val sig = list.optJSONObject(i) ?: continue
            val asset = sig.optJSONObject("asset")
            // Only https addresses count: the asset URL is preferred, the source's original URL is
            // the fallback, and an entry with neither is skipped.
            val raw = asset?.optString("url")?.takeIf { it.startsWith("https://") }
                ?: sig.optJSONObject("source")?.optString("original_url")
                    ?.takeIf { it.startsWith("https://") }
                ?: continue
            // fileWords drops signature words, so a file such as Bob_Dylan_signature.svg gives
            // bob, dylan and matches the artist Bob Dylan with 2.
            val named = nameMatch(fileWords(raw), wanted) ?: continue
            // Without a format from the API, fall back to the file's extension.
            val format = (asset?.optString("format").orEmpty().ifBlank {
                // The query is cut before the extension is taken, so a name ending in .svg?x gives
                // svg; with no dot the format stays empty.
                raw.substringBefore('?').substringAfterLast('.', "")
            }).lowercase()
            // SVGs outside the recognised Wikimedia layout get null from drawable and the entry is
            // skipped.
            val url = drawable(raw, format) ?: continue

            // Missing dimensions read as 0, and the 2.5 fallback aspect then counts as wide.
            val w = asset?.optInt("width") ?: 0
            val h = asset?.optInt("height") ?: 0
            val aspect = if (w > 0 && h > 0) w.toFloat() / h else 2.5f

            val license = sig.optJSONObject("license")
            // A public-domain signature name outranks any status; unknown or missing licence data
            // scores 0.
            val licence = when {
                license?.optString("name").equals("PD-signature", true) -> 3
                license?.optString("status")?.lowercase() == "known" -> 2
                license?.optString("status")?.lowercase() == "requires_review" -> 1
                else -> 0
            }

            val verification = when (sig.optString("verification").lowercase()) {
                "artist_verified" -> 2
                "verified" -> 1
                else -> 0
            }

            // Formats outside the list, including an empty one, score 1.
            val kind = when (format) { "svg" -> 3; "png", "webp" -> 2; "gif" -> 2; else -> 1 }
            // Name first, then licence, verification, format, and a bonus for wide images.
            val score = named * 1000 + licence * 100 + verification * 10 + kind * 3 +
                if (aspect >= 1.2f) 1 else 0

            // Each weight exceeds what all lower terms can add, so the order is strict; an
            // exact-name, PD-signature, verified, wide SVG scores 2000 + 300 + 10 + 9 + 1 = 2320.
            // Strict greater-than keeps the earlier entry on ties.
            if (score > bestScore) {
                bestScore = score
                // svgUrl keeps the original SVG address only when url points at a rendered
                // thumbnail.
                best = ArtistSignature(url, aspect, svgUrl = raw.takeIf { format == "svg" })
            }
        }
        // Null when no entry passed the https, name and format checks.
        return best
    }

    /** Lower-case words without diacritics, leaving out "the". */
    private fun words(text: String): List<String> {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // removes, so é becomes e.
        val plain = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        // Any run of characters that are neither letters nor digits separates words, so
        // underscores, hyphens and dots split names.
        return plain.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() && it != "the" }
    }

    /**
     * How well the file name matches the artist: 2 when it names exactly the
     * artist (also written as one run, or with a signature suffix attached),
     * 1 when it adds one more word after the name, otherwise `null`.
     */
    internal fun nameMatch(file: List<String>, artist: List<String>): Int? = when {
        // An empty list of file words never matches.
        file.isEmpty() -> null
        else -> {
            val joined = file.joinToString("")
            val name = artist.joinToString("")
            // Requiring a longer string stops a file named just sig from stripping down to an
            // empty name.
            val suffix = SIGNATURE_SUFFIXES.firstOrNull { joined.endsWith(it) && joined.length > it.length }
            val stripped = suffix?.let { joined.removeSuffix(it) }
            when {
                // Joining makes BobDylan equal to Bob Dylan, and stripped covers a suffix glued
                // on, as in bobdylansig.
                file == artist || joined == name || stripped == name -> 2
                // One extra trailing word such as a year scores 1; extra words before the name, or
                // more than one extra word, give null.
                file.size == artist.size + 1 && file.subList(0, artist.size) == artist -> 1
                else -> null
            }
        }
    }

    /**
     * Both the artist and the file words drop these, so filler such as of or by in a file name
     * does not break a match.
     */
    private val SIGNATURE_WORDS =
        setOf("signature", "signatures", "sig", "sign", "signed", "autograph", "autographe", "firma", "unterschrift", "handtekening", "of", "by", "s", "the")

    /**
     * Checked in order against the joined file words; only these glued endings are removed, since
     * separate signature words are already filtered out.
     */
    private val SIGNATURE_SUFFIXES = listOf("signature", "autograph", "sig")

    /** Words of the URL's file name without signature words; a '+' stays a '+' when decoding. */
    internal fun fileWords(url: String): List<String> {
        // Only the last path segment before any query is decoded; the plus is pre-escaped because
        // URLDecoder would otherwise turn it into a space.
        val encoded = url.substringBefore('?').substringAfterLast('/').replace("+", "%2B")
        // A name that can't be decoded gives no words, so its entry is skipped.
        val file = runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrElse { return emptyList() }
        // The extension is removed before the name is split into words.
        return words(file.substringBeforeLast('.')).filter { it !in SIGNATURE_WORDS }
    }

    /** Cache key: the API address plus the artist's letters and digits. */
    private fun key(artist: String, api: String): String =
        "$api\n" + Normalizer.normalize(artist.lowercase(), Normalizer.Form.NFD).filter { it.isLetterOrDigit() }

    /**
     * The URL to draw. SVGs are only usable as Wikimedia PNG thumbnails;
     * any other SVG address gives `null`.
     */
    internal fun drawable(url: String, format: String): String? {
        // Non-SVG addresses are drawn as they are.
        if (format != "svg") return url
        val m = Regex("""^https://upload\.wikimedia\.org/wikipedia/commons/([0-9a-f])/([0-9a-f]{2})/([^?]+\.svg)"""
        ).find(url) ?: return null
        // The captured hash directories and file name are reused to build the thumb path ending in
        // file/960px-file.png, which asks Wikimedia to rasterise the SVG at RENDER_WIDTH.
        val (dir, subdir, file) = m.destructured
        return "https://upload.wikimedia.org/wikipedia/commons/thumb/$dir/$subdir/$file/" +
            "${RENDER_WIDTH}px-$file.png"
    }

    /**
     * Turns a signature bitmap into white ink with alpha coverage.
     *
     * Images with enough transparency keep their alpha and are painted white.
     * Otherwise the image border decides the paper brightness and whether the
     * ink is darker or lighter than it; coverage follows how far a pixel lies
     * from the paper. Returns `null` when too much of the result is ink to be
     * a signature.
     */
    fun whiteInk(argb: IntArray, width: Int, height: Int): IntArray? {
        val n = width * height
        // Empty images and arrays shorter than width times height are returned unchanged.
        if (n == 0 || argb.size < n) return argb

        var transparent = 0
        for (i in 0 until n) {
            // Alpha below 16 out of 255 counts as transparent.
            if ((argb[i] ushr 24) < 16) transparent++
        }
        // At least a fifth transparent: the alpha already is the ink.
        if (transparent * 5 >= n) {
            // Alpha is kept and RGB is forced to white; with n = 1000, 200 transparent pixels are
            // enough because 200 × 5 reaches 1000.
            return IntArray(n) { i -> (argb[i] and 0xFF_FFFF.inv()) or 0xFF_FFFF }
        }

        // The border band tells the paper's brightness.
        val border = maxOf(1, minOf(width, height) / 25)
        val rim = IntArray(256)
        for (y in 0 until height) for (x in 0 until width) {
            if (x < border || y < border || x >= width - border || y >= height - border) {
                rim[luma(argb[y * width + x])]++
            }
        }
        // The border median is taken as the paper luma; 110 or brighter means dark ink on light
        // paper.
        val paper = percentile(rim, 0.5f)
        val darkInk = paper >= 110

        // Distance from the paper towards the ink side.
        fun lift(c: Int): Int = (if (darkInk) paper - luma(c) else luma(c) - paper).coerceIn(0, 255)

        // Lift values on the border measure paper texture and noise.
        val grain = IntArray(256)
        for (y in 0 until height) for (x in 0 until width) {
            if (x < border || y < border || x >= width - border || y >= height - border) {
                grain[lift(argb[y * width + x])]++
            }
        }
        val all = IntArray(256)
        for (i in 0 until n) {
            all[lift(argb[i])]++
        }
        // Lifts up to the border's 90th percentile plus 10 are treated as paper; high stays at
        // least 40 above low, so the division below never hits zero.
        val low = percentile(grain, 0.9f) + 10
        val high = maxOf(percentile(all, 0.97f), low + 40)
        // A smoothstep of the lift between low and high, times the source alpha, gives coverage:
        // with low 20 and high 120, a lift of 70 gives t = 0.5, a smoothstep of 0.5 and alpha 127
        // for an opaque pixel.
        val ink = IntArray(n) { i ->
            val t = ((lift(argb[i]) - low).toFloat() / (high - low)).coerceIn(0f, 1f)
            ((t * t * (3 - 2 * t) * (argb[i] ushr 24)).toInt() shl 24) or 0xFF_FFFF
        }

        // Pixels at least half covered count as ink; a 100 × 100 image is rejected above 3500 of
        // them.
        val rendered = ink.count { (it ushr 24) >= 128 }
        return rendered.takeIf { it <= n * MOST_INK }?.let { ink }
    }

    /** Largest share of pixels that may be ink in a signature. */
    private const val MOST_INK = 0.35f

    /**
     * Rec. 709 luma weights on the RGB channels, rounded by adding 0.5.
     */
    private fun luma(c: Int): Int =
        (0.2126f * (c shr 16 and 255) + 0.7152f * (c shr 8 and 255) +
            0.0722f * (c and 255) + 0.5f).toInt().coerceIn(0, 255)

    private fun percentile(histogram: IntArray, share: Float): Int {
        val total = histogram.sum()
        // An empty histogram gives 0.
        if (total == 0) return 0
        val wanted = share * total
        var seen = 0
        for (v in histogram.indices) {
            seen += histogram[v]
            // Returns the first value whose running count reaches share of the total; for counts
            // 2, 3, 5 on values 0 to 2 with share 0.5, value 1 is returned, since 5 reaches 5.
            if (seen >= wanted) return v
        }
        return 255
    }
}

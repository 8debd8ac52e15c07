/*
 * Checks add-on URLs and turns an add-on's JSON replies (manifest, search results, stream details)
 * into app models. Every URL passes through url(), so base URLs, endpoints and returned stream
 * URLs all follow the same rule: HTTPS for any host, plain http only for a loopback host. The
 * parsers cap the counts and lengths of fields and skip malformed entries. They throw only when a
 * whole reply is unusable, and stream() reports its failures as AddonStreamException codes.
 */
package com.drameto.data.addons

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object AddonProtocol {
    /**
     * Matches a whole dotted IPv4 host starting with 127, with each of the three later octets
     * limited to 0–255.
     */
    private val LOOPBACK_V4 = Regex("127(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}")
    private val AUDIO_CODECS = setOf("flac", "alac", "wav", "pcm", "aac", "mp3", "opus")

    /**
     * Throws IllegalArgumentException, via requireNotNull, when the URL cannot be parsed or fails
     * any condition; stream() relies on that exception type.
     */
    fun url(raw: String): HttpUrl {
        val parsed = raw.toHttpUrlOrNull()
        // Plain http is only accepted for an add-on running on this device.
        val url = parsed.takeIf {
            it != null &&
                (it.isHttps || onThisDevice(it)) &&
                it.username.isEmpty() &&
                it.password.isEmpty() &&
                it.fragment == null
        }
        return requireNotNull(url) {
            "Enter an HTTPS add-on URL without a username, password or fragment " +
                "(plain http only for one on this device, such as http://127.0.0.1:8787)."
        }
    }

    fun localHost(host: String): Boolean =
        host == "localhost" || host == "::1" || LOOPBACK_V4.matches(host)

    fun onThisDevice(url: HttpUrl): Boolean = url.scheme == "http" && localHost(url.host)

    // A remote add-on may not redirect to a host on this device.
    fun redirectAllowed(first: HttpUrl, next: HttpUrl): Boolean =
        !localHost(next.host) || localHost(first.host)

    fun normalize(raw: String): String {
        val url = url(raw.trim())
        val parts = url.encodedPath.trimEnd('/').split('/').toMutableList()
        // Drop a trailing manifest file name so the base URL remains.
        if (parts.lastOrNull()?.endsWith(".json", ignoreCase = true) == true) {
            parts.removeAt(parts.lastIndex)
        }
        // ifBlank handles a path that was only slashes, and trimEnd plus "/" ensures exactly one
        // trailing slash.
        return url.newBuilder()
            .encodedPath(parts.joinToString("/").ifBlank { "/" }.trimEnd('/') + "/")
            .build()
            .toString()
    }

    /**
     * The base is checked again by url(). Each segment is added encoded, and setQueryParameter
     * replaces any existing value for the same key.
     */
    fun endpoint(base: String, path: List<String>, params: Map<String, String> = emptyMap()): String {
        val builder = url(base).newBuilder()
        path.forEach(builder::addPathSegment)
        params.forEach { (key, value) -> builder.setQueryParameter(key, value) }
        return builder.build().toString()
    }

    /**
     * JSONObject throws on text that is not JSON; a missing or blank id is reported as a
     * non-manifest.
     */
    fun manifest(text: String): AddonManifest {
        val json = JSONObject(text)
        val id = json.text("id").trim().take(200)
        require(id.isNotBlank()) { "This URL did not return an add-on manifest." }
        val resources = json.optJSONArray("resources")
        // A missing or empty resources array is accepted; otherwise one entry must equal "search",
        // ignoring case.
        require(resources == null || resources.length() == 0 ||
            (0 until resources.length()).any { resources.optString(it).equals("search", true) }) {
            "This add-on does not support searching music."
        }
        // Only the first 32 settings and 32 quality options are read. A repeated key overwrites
        // the earlier default.
        val defaults = linkedMapOf<String, String>()
        val qualities = mutableListOf<String>()
        val settings = json.optJSONArray("settings")
        settings?.let {
            for (i in 0 until minOf(it.length(), 32)) {
                val setting = it.optJSONObject(i) ?: continue
                val key = setting.text("key").take(80)
                if (key.isBlank()) continue
                // Only scalar defaults are kept, so objects, arrays and JSON null are skipped.
                setting.opt("default")?.takeIf { value -> value is String || value is Number || value is Boolean }
                    ?.let { value -> defaults[key] = value.toString().take(500) }
                if (key == "quality") {
                    val options = setting.optJSONArray("options") ?: continue
                    for (j in 0 until minOf(options.length(), 32)) {
                        val option = options.optJSONObject(j) ?: continue
                        option.opt("value")?.takeIf { value -> value is String || value is Number }
                            ?.let { value -> qualities += value.toString() }
                    }
                }
            }
        }
        // allowDownloads defaults to true and checkValidLossless to false when flag() cannot read
        // them.
        return AddonManifest(
            id,
            json.text("name").ifBlank { id }.take(120),
            json.text("version").take(40),
            flag(json.opt("allowDownloads")) ?: true,
            flag(json.opt("checkValidLossless")) ?: false,
            defaults,
            qualities,
        )
    }

    /**
     * Reads at most 100 entries and drops non-objects, entries with a blank title, and entries
     * whose id is blank or over 1000 characters.
     */
    fun search(text: String): List<AddonTrack> {
        val items = JSONObject(text).optJSONArray("tracks")
            ?: throw IllegalStateException("The add-on returned an invalid search response.")
        return (0 until minOf(items.length(), 100)).mapNotNull { index ->
            val it = items.optJSONObject(index) ?: return@mapNotNull null
            val id = it.text("id")
            val title = it.text("title")
            if (id.isBlank() || id.length > 1000 || title.isBlank()) return@mapNotNull null
            // A duration of 215.4 becomes 215400; negative, non-finite or over-a-day values become
            // 0.
            AddonTrack(
                id,
                title.take(500),
                it.text("artist").take(500),
                it.text("album").takeIf(String::isNotBlank),
                // Duration arrives in seconds and is kept in milliseconds.
                it.optDouble("duration", 0.0)
                    .takeIf { seconds -> seconds.isFinite() && seconds in 0.0..86_400.0 }
                    ?.times(1000)?.toLong() ?: 0L,
                it.text("artworkURL").ifBlank { it.text("albumArtworkURL") }
                    .takeIf(String::isNotBlank),
                it.text("streamURL").takeIf(String::isNotBlank),
                it.text("format"),
            )
        }
    }

    fun stream(text: String): AddonStream {
        val json = JSONObject(text)
        // Any non-blank error field means no stream, before anything else is read.
        if (json.text("error").isNotBlank()) throw AddonStreamException(AddonStreamError.NO_STREAM)
        val encrypted = json.opt("encrypted")
        // Values such as true or "aes" count as encrypted, while absent, JSON null, false, "none",
        // "0" or empty do not.
        if (encrypted != null && encrypted != JSONObject.NULL && encrypted.toString().lowercase() !in setOf("false", "none", "", "0")) {
            throw AddonStreamException(AddonStreamError.ENCRYPTED)
        }
        val streamUrl = try { url(json.text("url")).toString() } catch (e: IllegalArgumentException) {
            throw AddonStreamException(AddonStreamError.INVALID_URL)
        }
        val quality = listOf("format", "quality", "streamQuality", "audioQuality")
            .joinToString(" ") { json.text(it) }.lowercase()
        // An empty hint is not in AUDIO_CODECS, so a stream whose codec cannot be found is
        // rejected.
        val codec = codecHint(json, streamUrl)
        if (codec !in AUDIO_CODECS) throw AddonStreamException(AddonStreamError.UNSUPPORTED_CODEC)
        val descriptor = json.text("manifest").ifBlank { json.text("mediaType") }
            .ifBlank { json.text("format") }
            .lowercase()
        // An explicit descriptor is checked first, then the URL path's .m3u8 or .mpd ending; null
        // means a plain file.
        val manifest = when {
            descriptor in setOf("hls", "m3u8", "application/x-mpegurl", "application/vnd.apple.mpegurl") ||
                url(streamUrl).encodedPath.endsWith(".m3u8", true) -> "hls"
            descriptor in setOf("dash", "mpd", "application/dash+xml") ||
                url(streamUrl).encodedPath.endsWith(".mpd", true) -> "dash"
            else -> null
        }
        // Fall back to values spelled out in the quality labels.
        val rate = json.number("sampleRate") ?: Regex("([\\d.]+)\\s*khz").find(quality)?.groupValues?.get(1)?.toDoubleOrNull()
        // Example: labels "24-bit 96 kHz" give depth 24 and rate 96, which the 1000 rule below
        // turns into 96000.
        val depth = json.number("bitDepth")?.toInt()
            ?: Regex("(\\d{1,2})\\s*-?\\s*bit").find(quality)?.groupValues?.get(1)?.toIntOrNull()
        val bitrate = json.number("bitrate")
        return AddonStream(
            streamUrl,
            codec,
            manifest,
            depth?.takeIf { it in 8..32 },
            // Sample rates below 1000 are taken as kHz and bitrates above 3000 as bit/s.
            rate?.let { if (it < 1000) (it * 1000).toInt() else it.toInt() }?.takeIf { it in 8000..768000 },
            bitrate?.let { if (it > 3000) (it / 1000).toInt() else it.toInt() },
        )
    }

    /**
     * "audio/x-flac; rate=44100" becomes "flac" and "audio/mpeg" becomes "mp3".
     */
    private fun normalizedCodec(value: String): String {
        val lowered = value.trim().lowercase().substringBefore(';').trim()
        val withoutAudio = lowered.removePrefix("audio/")
        val withoutX = withoutAudio.removePrefix("x-")
        return if (withoutX == "mpeg") "mp3" else withoutX
    }

    /**
     * An explicit codec or fileCodec is returned even when it is unknown, which makes stream()
     * reject it. The later fallbacks return only known codecs.
     */
    private fun codecHint(json: JSONObject, streamUrl: String): String {
        normalizedCodec(json.text("codec").ifBlank { json.text("fileCodec") }).takeIf { it.isNotBlank() }?.let { return it }
        listOf("container", "format", "mimeType").forEach { key ->
            normalizedCodec(json.text(key)).takeIf { it in AUDIO_CODECS }?.let { return it }
        }
        // Uses the last path segment's extension, e.g. "track.flac" gives "flac"; no dot gives "".
        url(streamUrl).pathSegments.last().substringAfterLast('.', "").lowercase()
            .takeIf { it in AUDIO_CODECS }?.let { return it }
        // Underscores and hyphens become spaces, so "HI_RES_LOSSLESS" reads as "hi res lossless"
        // and maps to flac.
        listOf("quality", "streamQuality", "audioQuality", "format").forEach { key ->
            val text = json.text(key).trim().lowercase().replace('_', ' ').replace('-', ' ')
            if (Regex("^(?:hi res\\s+)?(?:flac|lossless)\\b").containsMatchIn(text)) return "flac"
            if (Regex("^alac\\b").containsMatchIn(text)) return "alac"
        }
        return ""
    }

    /**
     * Works on the value's text, so true, "TRUE" and 1 give true, while 1.0, JSON null or other
     * text give null.
     */
    fun flag(value: Any?): Boolean? = when (value?.toString()?.lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> null
    }

    /**
     * Missing, non-numeric, zero, negative and non-finite values all come back as null.
     */
    private fun JSONObject.number(key: String): Double? =
        optDouble(key, 0.0).takeIf(Double::isFinite)?.takeIf { it > 0 }
}

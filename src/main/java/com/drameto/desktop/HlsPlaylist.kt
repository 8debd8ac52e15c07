/*
 * Detects HLS playlists and rewrites them line by line. Each segment line, variant URI and quoted
 * URI attribute is resolved against base before it is handed to via. For master playlists, lowest
 * first picks one STREAM-INF index, and rewrite drops every other variant.
 */
package com.drameto.desktop

import java.net.URI

/**
 * Rewrites an HLS playlist so every URI goes through [rewrite]'s `via`,
 * keeping only the lowest-bandwidth variant of a master playlist.
 */
internal object HlsPlaylist {

    /**
     * The #EXTM3U header is always required. A blank or null content type is accepted, but an
     * unrelated type passes only when the URL path, with its query stripped, ends in .m3u8.
     */
    fun isPlaylist(contentType: String?, url: String, firstBytes: String): Boolean =
        firstBytes.trimStart().startsWith("#EXTM3U") &&
            (contentType?.contains("mpegurl", ignoreCase = true) == true ||
                url.substringBefore('?').endsWith(".m3u8") ||
                contentType.isNullOrBlank())

    fun rewrite(text: String, base: String, via: (String) -> String): String {
        val lines = text.lines()
        // This is a line index, or -1 for a media playlist, which no STREAM-INF line can equal.
        val variant = lowest(lines)

        val out = StringBuilder()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    // The URI sits on the next line, and only the chosen
                    // variant is kept.
                    val uri = lines.getOrNull(i + 1).orEmpty()
                    if (i == variant) out.append(line).append('\n')
                        .append(via(absolute(base, uri.trim()))).append('\n')
                    // Skipping two lines drops a rejected variant's URI line along with its tag.
                    i += 2
                    continue
                }
                line.isBlank() -> out.append('\n')
                line.startsWith("#") -> out.append(
                    // URIs inside tag attributes are rewritten as well.
                    URI_ATTRIBUTE.replace(line) { match ->
                        "URI=\"${via(absolute(base, match.groupValues[1]))}\""
                    },
                ).append('\n')
                else -> out.append(via(absolute(base, line.trim()))).append('\n')
            }
            i++
        }
        return out.toString()
    }

    private val URI_ATTRIBUTE = Regex("URI=\"([^\"]*)\"")

    /** Index of the lightest variant, or -1 when there is none to choose. */
    private fun lowest(lines: List<String>): Int {
        val candidates = lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF") }
        // Variants with AAC-LC audio are preferred when there are any.
        val audioOnly = candidates.filter { "mp4a.40.2" in lines[it] }
        // For example, BANDWIDTH=800000 beats 1200000. A tag without BANDWIDTH ranks as
        // Long.MAX_VALUE, and on ties the earliest line wins.
        return (audioOnly.ifEmpty { candidates }).minByOrNull { bandwidth(lines[it]) } ?: -1
    }

    private fun bandwidth(streamInf: String): Long =
        BANDWIDTH.find(streamInf)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE

    /**
     * Anchoring on start, colon or comma stops AVERAGE-BANDWIDTH from matching.
     */
    private val BANDWIDTH = Regex("(?:^|[:,])BANDWIDTH=(\\d+)")

    /**
     * An unparsable base or reference falls back to the raw reference.
     */
    private fun absolute(base: String, ref: String): String =
        runCatching { URI(base).resolve(ref).toString() }.getOrDefault(ref)
}

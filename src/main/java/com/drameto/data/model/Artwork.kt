/*
 * Small helpers on catalogue values: artwork URLs sized to a pixel width, and duration labels
 * turned into milliseconds.
 */
package com.drameto.data.model

/** Google image hosts size a picture through the `=w…-h…`/`=s…` suffix after the path. */
private val SIZED = Regex("""=(?:[swh]\d+[^/?]*)$""")

/**
 * [url] asked for at [px] pixels, so each size tier maps to one URL. Google-hosted art
 * (`googleusercontent.com`, `ggpht.com`) gets its size suffix replaced; other URLs are returned
 * unchanged. Null or blank stays null.
 */
fun artworkAt(url: String?, px: Int): String? {
    if (url.isNullOrBlank()) return null
    val google = url.startsWith("https://") &&
        (url.contains("googleusercontent.com/") || url.contains("ggpht.com/"))
    if (!google) return url
    return SIZED.replace(url, "") + "=w$px-h$px-l90-rj"
}

/**
 * "m:ss" or "h:mm:ss" to milliseconds; 0 when null, empty or not a duration.
 * For example "3:05" gives 185000 and "1:02:03" gives 3723000.
 */
fun String?.durationMillis(): Long {
    if (this.isNullOrBlank()) return 0L
    val parts = split(":").map { it.trim().toLongOrNull() ?: return 0L }
    return parts.fold(0L) { acc, n -> acc * 60 + n } * 1000L
}

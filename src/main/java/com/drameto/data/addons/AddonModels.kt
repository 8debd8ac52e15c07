/*
 * Maps a Klang quality tier onto one of an add-on's quality strings. It tries an exact match
 * first, then keyword substrings, then fallbacks.
 */
package com.drameto.data.addons

import org.json.JSONObject

/**
 * Gives "" both when the key is absent and when it holds JSON null.
 */
internal fun JSONObject.text(key: String): String = opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

/** Match a Klang quality tier onto the values an add-on documents. */
internal fun matchTier(tier: String, options: List<String>): String {
    // An exact case-insensitive match wins over any keyword match.
    options.firstOrNull { it.equals(tier, ignoreCase = true) }?.let { return it }

    // The top tier takes whatever the add-on names its best option, else falls back to lossless.
    if (tier == "HI_RES_LOSSLESS") {
        val top = listOf("hi_res", "hi-res", "hires", "master", "max", "best")
        // Example: options ["FLAC", "Hi-Res"] give "Hi-Res"; with only ["FLAC"] the LOSSLESS
        // keywords pick "FLAC".
        return options.firstOrNull { o -> top.any { o.lowercase().contains(it) } } ?: matchTier("LOSSLESS", options)
    }

    val wanted = when (tier.uppercase()) {
        "LOSSLESS" -> listOf("lossless", "flac", "hi_res", "hi-res", "hires", "master")
        "LOW" -> listOf("low", "128", "96", "64")
        else -> listOf("high", "320", "256")
    }
    // With no keyword hit the first option is used; with no options at all the tier string itself
    // is returned.
    return options.firstOrNull { o -> wanted.any { o.lowercase().contains(it) } } ?: options.firstOrNull() ?: tier
}

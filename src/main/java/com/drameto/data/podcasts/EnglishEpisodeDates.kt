/*
 * Re-browses a show in English to read its newest episodes' publish dates.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube

/**
 * The publish dates of the newest [perShow] episodes of [show], as a browse in English
 * reports them, keyed by video id.
 *
 * Empty when the app already uses English, or when the browse fails.
 */
internal suspend fun englishEpisodeDates(show: PodcastShow, perShow: Int): Map<String, String?> {
    if (Innertube.currentLanguage == "en") return emptyMap()
    return runCatching {
        // Any thrown failure becomes an empty list; with duplicate video ids, associate keeps the
        // last date.
        Podcasts.show(show.browseId, "en").episodes.take(perShow)
    }.getOrDefault(emptyList())
        .associate { it.videoId to it.published }
}

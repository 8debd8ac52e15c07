package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube
import kotlin.Pair

/** One "show more" page: the next page of episodes plus the token for the page after it. */
internal suspend fun moreEpisodes(token: String, show: PodcastShow): Pair<List<PodcastEpisode>, String?> =
    PodcastParser.parseMoreEpisodes(Innertube.browseContinuation(token), show)

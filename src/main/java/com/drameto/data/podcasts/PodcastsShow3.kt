/*
 * Browses to a show, parses its page, then refreshes the cover of the parsed show.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube

/** a podcast show's page. */
internal suspend fun show(browseId: String): PodcastShowPage =
    PodcastParser.parseShow(browseId, Innertube.browse(browseId)).also {
        Podcasts.refreshCover(it.show)
    }

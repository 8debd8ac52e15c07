/*
 * Fetches the playlist page that follows a continuation token and parses it.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser

internal suspend fun nextPlaylistPage(token: String): InnertubeParser.PlaylistShelfPage =
    InnertubeParser.parsePlaylistContinuation(Innertube.browseContinuation(token))

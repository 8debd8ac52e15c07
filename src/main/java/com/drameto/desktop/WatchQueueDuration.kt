/*
 * Asks Innertube for the song's next response, parses its watch queue, then reads the matching
 * entry.
 */
package com.drameto.desktop

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.Song

/**
 * The length of a song, read from the watch queue Innertube returns for it.
 * Null when the song is not in the queue or the queue has no duration text for it.
 */
internal suspend fun watchQueueDuration(song: Song): Double? {
    // includeCurrent is set so the queue can hold the requested song itself.
    val queue = InnertubeParser.parseWatchQueue(Innertube.next(song.videoId), includeCurrent = true)
    // Takes the first matching entry; any later duplicates are ignored.
    return queue.firstOrNull { it.videoId == song.videoId }
        ?.durationText?.let(Player::seconds)
}

/*
 * Tells spoken content (podcast episodes, audiobook chapters) from music, for the code that only
 * treats music: scrobbling, automix and the music links.
 */
package com.drameto.desktop.play

import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.podcasts.Podcasts

/** True for spoken content: a podcast episode or an audiobook chapter. */
fun isSpoken(videoId: String): Boolean = Audiobooks.isChapter(videoId) || Podcasts.isEpisode(videoId)

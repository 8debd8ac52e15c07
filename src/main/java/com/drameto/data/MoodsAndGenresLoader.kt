/*
 * Fetches the moods-and-genres browse page through Innertube and hands the raw response to the
 * parser, returning its sections.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.MoodGenreSection

/** Mood and genre sections from the YT Music browse feed. */
internal suspend fun loadMoodsAndGenres(): List<MoodGenreSection> {
    val raw = Innertube.browse("FEmusic_moods_and_genres")
    return InnertubeParser.parseMoodAndGenres(raw)
}

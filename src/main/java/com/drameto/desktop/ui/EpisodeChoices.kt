package com.drameto.desktop.ui

import com.drameto.data.lyrics.YouTubeCaptions
import com.drameto.data.model.Song
import java.util.Locale

// The episode's caption tracks, asked for in the languages wanted
// for the default locale.
internal suspend fun episodeChoices(episode: Song): List<YouTubeCaptions.Choice> =
    YouTubeCaptions.choices(episode.videoId, captionWanted(Locale.getDefault().toLanguageTag()))

package com.drameto.desktop.ui

import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations

// A track's Mixes: the YouTube recommendations seeded from its video id.
internal suspend fun discoverMixes(song: Song): List<Song> =
    Recommendations.youtube(song.videoId)

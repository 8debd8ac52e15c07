package com.drameto.desktop.ui

import com.drameto.data.history.GenreMixes
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.Wrapped
import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.data.reco.GenreDiscover
import com.drameto.data.reco.Recommendations

// A track's Mixes: the YouTube recommendations seeded from its video id.
internal suspend fun discoverMixes(song: Song): List<Song> =
    Recommendations.youtube(song.videoId)

// Home's Discover mixes, remade when due: the songs of the genres played most seed them, their Mixes
// are the radios, and what was played or by whom stays known.
internal suspend fun refreshDiscover(records: List<PlayRecord>, genreOf: (String) -> String?, hidden: HiddenList) =
    GenreDiscover.refresh(
        GenreMixes.favourites(records, genreOf, hidden), records.mapTo(HashSet()) { it.videoId }, hidden, genreOf,
        records.mapTo(HashSet()) { Wrapped.mainArtist(it.artist) }, radio = ::discoverMixes,
    )

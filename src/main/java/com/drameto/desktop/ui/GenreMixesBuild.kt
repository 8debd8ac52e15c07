package com.drameto.desktop.ui

import androidx.compose.runtime.State

import com.drameto.data.history.DailyMixes
import com.drameto.data.history.Daylist
import com.drameto.data.history.GenreMixes
import com.drameto.data.history.PlayRecord
import com.drameto.data.library.HiddenList
import com.drameto.data.metadata.ArtistGenres

// Genre mixes built from the play log, each artist's genre looked up by its key.
internal fun buildGenreMixes(
    records: State<List<PlayRecord>>,
    genres: State<Map<String, String>>,
    hidden: State<HiddenList>,
): List<DailyMixes.Mix> =
    GenreMixes.build(
        records.value,
        { artist -> genres.value[ArtistGenres.key(artist)] },
        hidden = hidden.value,
    )

// The daylist of this part of the day, from the same play log and genres.
internal fun buildDaylist(
    records: State<List<PlayRecord>>,
    genres: State<Map<String, String>>,
    hidden: State<HiddenList>,
): DailyMixes.Mix? =
    Daylist.build(records.value, { artist -> genres.value[ArtistGenres.key(artist)] }, hidden = hidden.value)

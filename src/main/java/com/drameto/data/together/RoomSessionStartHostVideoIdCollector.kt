/*
 * Passes each song downstream as just its videoId, and passes null through when the song is null.
 */
package com.drameto.data.together

import com.drameto.data.model.Song
import kotlinx.coroutines.flow.FlowCollector

internal class RoomSessionStartHostVideoIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Song?> { override suspend fun emit(song: Song?) { collector.emit(song?.videoId) } }

/*
 * Passes each queue downstream as its list of videoIds in the same order and length, so an empty
 * queue emits an empty list.
 */
package com.drameto.data.together

import com.drameto.data.model.Song
import kotlinx.coroutines.flow.FlowCollector

internal class RoomSessionStartHostIdListCollector(
    private val collector: FlowCollector<List<String?>>
) : FlowCollector<List<Song>> { override suspend fun emit(queue: List<Song>) { collector.emit(queue.map { it.videoId }) } }

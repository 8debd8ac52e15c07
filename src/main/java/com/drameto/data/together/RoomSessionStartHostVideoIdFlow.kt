/*
 * Exposes a Song flow as a flow of videoIds; every collect call starts a new collection of the
 * upstream flow through a wrapping collector.
 */
package com.drameto.data.together

import com.drameto.data.model.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomSessionStartHostVideoIdFlow(
    private val flow: Flow<Song?>
) : Flow<String?> { override suspend fun collect(collector: FlowCollector<String?>) { flow.collect(RoomSessionStartHostVideoIdCollector(collector)) } }

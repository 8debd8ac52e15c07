package com.drameto.data.together

import kotlinx.coroutines.delay

// Waits briefly, then broadcasts the host's state.
internal suspend fun RoomSession.startHostDelayedSend(states: List<Any?>) { delay(40); sendState() }

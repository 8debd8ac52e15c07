/*
 * Defines the closed set of events a relay connection reports; every case except Closed carries a
 * Long time stamp.
 */
package com.drameto.data.connect

/** Events from a relay connection. */
sealed interface RelayEvent {
    data class You(val conn: String, val t: Long) : RelayEvent

    data class Left(val conn: String, val t: Long) : RelayEvent

    data class Kept(val data: String, val t: Long) : RelayEvent

    data class Message(val conn: String, val t: Long, val data: String) : RelayEvent

    data object Closed : RelayEvent
}

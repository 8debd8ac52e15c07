/*
 * Where a room hands incoming live talk: pieces of AAC frames for one talk id, from one member,
 * with the decoder config and whether the piece is the last.
 */
package com.drameto.data.together

fun interface TalkSink {
    fun talk(id: String, from: String, cfg: ByteArray, frames: List<ByteArray>, done: Boolean)
}

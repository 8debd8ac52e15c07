/*
 * Reads the next song's opening through its player address.
 */
package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.desktop.play.MixReader
import com.drameto.playback.mix.Opening

/**
 * Null when Player has no address; MixReader is not called then.
 */
internal suspend fun mixOpening(next: Song): Opening? =
    Player.readAddress(next)?.let { MixReader.opening(it) }

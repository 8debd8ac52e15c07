package com.drameto.desktop

import com.drameto.data.model.Song
import com.drameto.desktop.play.MixReader
import com.drameto.playback.mix.Ending

/** This song's ending as the player will find it, or null when there
    is no address to read it from. */
internal suspend fun mixEnding(
    song: Song,
    duration: Long,
): Ending? =
    Player.readAddress(song)?.let { MixReader.ending(it, duration) }

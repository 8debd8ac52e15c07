/*
 * Static entry point delegating to DesktopLocalMusic and DesktopPrefs, reading their current value
 * on every call so results follow the latest scan and folder settings.
 */
package com.drameto.data.local

import com.drameto.data.model.Song
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.local.DesktopLocalMusic
import java.io.File

/**
 * Facade over local music. Reads live state from the desktop singletons so
 * screens can call statically.
 */
object LocalMusic {

    const val PREFIX = "local:"

    /**
     * A plain prefix check: "local:abc" is local, while an id without the prefix, or an empty one,
     * is not.
     */
    fun isLocal(videoId: String): Boolean = videoId.startsWith(PREFIX)

    /** All scanned tracks as in-app [Song]s. */
    fun tracks(): List<Song> = DesktopLocalMusic.tracks.value.map { it.toSong() }

    /** The user's local folders. */
    fun folders(): List<File> = DesktopPrefs.localFolders.value

    /** The file behind a local videoId. */
    fun fileFor(videoId: String): File? = DesktopLocalMusic.fileFor(videoId)
}

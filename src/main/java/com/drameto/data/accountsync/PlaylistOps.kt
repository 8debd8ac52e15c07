/*
 * Singleton holding a name constant and a thread-visible, replaceable op log.
 */
package com.drameto.data.accountsync

object PlaylistOps {
    const val NAME = "playlists"

    /** The current playlist op log, or null when none is set. */
    @Volatile
    var active: PlaylistOpLog? = null
}

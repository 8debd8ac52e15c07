/*
 * Describes the container a track was started from and maps it onto the history PlaySource kind
 * used when saving a play.
 */
package com.drameto.desktop.play

import com.drameto.data.history.PlaySource

/** What's playing: the container a track was started from. */
data class PlayContext(
    val name: String,
    val browseId: String?,
    val kind: Kind,
    /** The container's art. */
    val thumbnailUrl: String? = null,
    /** The container's author line. Null when the source didn't have one. */
    val subtitle: String? = null,
) {
    enum class Kind { ALBUM, PLAYLIST, ARTIST, SEARCH, RADIO, HOME, LIBRARY }

    /**
     * The history snapshot of this context. Shows browse under MPSP ids, so a play
     * from one is saved as a SHOW, not a playlist.
     */
    fun toPlaySource(): PlaySource {
        val k = when (kind) {
            Kind.ALBUM -> PlaySource.Kind.ALBUM
            Kind.ARTIST -> PlaySource.Kind.ARTIST
            Kind.RADIO -> PlaySource.Kind.RADIO
            // HOME and LIBRARY contexts save like playlists: a browseId of null or without the
            // prefix gives PLAYLIST.
            Kind.PLAYLIST, Kind.HOME, Kind.LIBRARY ->
                if (browseId?.startsWith("MPSP") == true) PlaySource.Kind.SHOW else PlaySource.Kind.PLAYLIST
            // Search plays keep no container: the early return saves only the SONG kind, dropping
            // name, browseId, art and subtitle.
            Kind.SEARCH -> return PlaySource(PlaySource.Kind.SONG)
        }
        return PlaySource(k, browseId, name, subtitle, thumbnailUrl)
    }
}

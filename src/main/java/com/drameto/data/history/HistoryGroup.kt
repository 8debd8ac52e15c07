/*
 * Turns one run of plays into the two display strings the history list shows. `title` picks the
 * container's name or a fallback for loose plays, and `line` builds the kind, subtitle and play
 * count, joined by a separator. Each fixed English piece goes through `t` before it is combined,
 * so `count` fills in the number only after translation.
 */
package com.drameto.data.history

/**
 * What the history screen draws: a run of plays, the container they came from, and the text the
 * container is labelled with.
 */
data class HistoryGroup(
    val source: PlaySource?,
    val plays: List<PlayRecord>,
    val podcast: Boolean,
) {
    /** Plays without a container: no source, or a single song as the source. */
    val loose: Boolean
        get() = source == null || source.kind == PlaySource.Kind.SONG

    /**
     * The container's name, or for loose plays the track itself; several loose plays fall back to
     * a count. [t] translates the pieces this composes; without one the English text comes back.
     */
    fun title(t: (String) -> String = { it }): String = when {
        // Two loose songs give "{0} songs played", which `t` translates and then becomes "2 songs
        // played"; one loose play gives its own title.
        loose -> plays.singleOrNull()?.title ?: count(plays.size, podcast, t)

        // The source's name unless it is blank; then the first play's title.
        else -> source?.name?.takeIf { it.isNotBlank() } ?: plays.first().title
    }

    /**
     * The line under the title: what kind of container, and how much was played. Each part is
     * translated on its own.
     *
     * A single loose play reads as the song or episode by its artist; several loose plays get an
     * empty line.
     */
    fun line(t: (String) -> String = { it }, countFirst: Boolean = false): String {
        // `countFirst` also switches the separator from a middle dot to a bullet.
        val gap = if (countFirst) " • " else " · "
        // `loose` already covers a null source, but checking `source` here lets the else branch
        // use it as non-null.
        return if (loose || source == null) {
            // One song by X reads "Song · X".
            if (plays.size == 1) "${t(if (podcast) "Episode" else "Song")}$gap${plays.first().artist}"
            else ""
        } else {
            // A missing or blank subtitle is dropped, leaving only the kind and the count.
            val what = listOfNotNull(
                t(
                    when (source.kind) {
                        PlaySource.Kind.ALBUM -> "Album"
                        PlaySource.Kind.PLAYLIST -> "Playlist"
                        PlaySource.Kind.ARTIST -> "Artist"
                        PlaySource.Kind.RADIO -> "Radio"
                        PlaySource.Kind.SHOW -> "Podcast"
                        // `SONG` never reaches this branch because `loose` catches it, but the
                        // branch keeps the `when` exhaustive.
                        PlaySource.Kind.SONG -> "Song"
                    },
                ),
                source.subtitle?.takeIf { it.isNotBlank() },
            )
            // An album with subtitle X and three plays gives "Album · X · 3 songs played", or with
            // `countFirst` "3 songs played • Album • X".
            val played = count(plays.size, podcast, t)
            (if (countFirst) listOf(played) + what else what + played).joinToString(gap)
        }
    }

    /**
     * "1 song played" / "{0} songs played": [t] translates the template, then the placeholder is
     * replaced with [n].
     */
    private fun count(n: Int, podcast: Boolean, t: (String) -> String): String =
        if (n == 1) {
            t(if (podcast) "1 episode played" else "1 song played")
        } else {
            // The template is translated before the number is filled in, so the translated text
            // must keep the "{0}" placeholder.
            t(if (podcast) "{0} episodes played" else "{0} songs played")
                .replace("{0}", n.toString())
        }
}

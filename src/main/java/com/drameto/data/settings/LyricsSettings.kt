/*
 * Holds the stored lyrics preferences and works out from them the complete order of sources to
 * try.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * The user's wants for lyrics: which sources to try, in what order, whether word-by-word timing is
 * preferred, per-song timing offsets, whether to romanize, and the source picked for a song.
 */
@Serializable
data class LyricsSettings(
    val sources: List<LyricsSourceEntry> = DEFAULT_LYRICS_SOURCES,
    val preferWordSynced: Boolean = true,
    val offsets: Map<String, Long> = emptyMap(),
    val romanize: Boolean = true,
    val chosen: Map<String, LyricsSource> = emptyMap(),
) {
    /**
     * The user's sources without duplicates, plus every source they don't list: lrc.red and Paxsenix
     * ahead of the user's sources, the others behind, so a source added to [LyricsSource] after the
     * settings were saved is still tried.
     */
    val ordered: List<LyricsSourceEntry>
        get() {
            // Every constant missing from the user's list, in declaration order, each wrapped in
            // an entry built from the source alone.
            val fresh = LyricsSource.entries
                .filterNot { source -> sources.any { it.source == source } }
                .map { LyricsSourceEntry(it) }
            // Missing lrc.red and Paxsenix go first; if the user listed either one, it keeps the
            // user's position.
            val (firstPass, rest) = fresh.partition {
                it.source == LyricsSource.LRC_RED || it.source == LyricsSource.PAXSENIX
            }
            // distinctBy keeps each source's first entry, so [LRCLIB, KUGOU, LRCLIB] gives
            // LRC_RED, PAXSENIX, LRCLIB, KUGOU, then seven more.
            return firstPass + sources.distinctBy { it.source } + rest
        }
}

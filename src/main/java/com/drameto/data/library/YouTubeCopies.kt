/*
 * Pure list transforms that keep internal copies of YouTube playlists in step with a sync. put
 * adds or refreshes one copy, and drop prunes copies the account no longer holds. skip and
 * withoutCopiesOfMigrated collect the YouTube ids behind old yt- prefixed ids so those copies can
 * be removed. Each function returns a new list or set, and newId is called only when a copy is
 * actually created.
 */
package com.drameto.data.library

import java.util.Locale

/**
 * YouTube playlist → internal playlist copying, without any platform types.
 *
 * A copy is matched to its YouTube playlist by `youtubeId`, so a re-sync
 * refreshes the existing copy instead of piling up new ones.
 */
object YouTubeCopies {

    /**
     * Id prefix of copies made under the older `yt-<ytId>` id scheme.
     */
    const val MIGRATED = "yt-"

    /**
     * The stored playlists plus the copy of [youtubeId] made or refreshed from
     * [songs], named [name].
     *
     * Matching is by [youtubeId] only. When no copy exists yet and another
     * playlist already carries [name], the playlists are returned unchanged.
     *
     * A refreshed copy always carries [name].
     *
     * @param coverUrl where the local cover is saved from.
     */
    fun put(
        playlists: List<LocalPlaylist>,
        youtubeId: String,
        name: String,
        songs: List<SongRef>,
        coverUrl: String?,
        account: String?,
        newId: () -> String,
    ): List<LocalPlaylist> {
        // Keeps the first song for each videoId, in order of first appearance, so a YouTube list
        // that repeats a track stores it once.
        val refs = songs.distinctBy { it.videoId }
        // If several playlists share this youtubeId, only the first one found is refreshed.
        val mine = playlists.find { it.youtubeId == youtubeId }
        if (mine == null) {
            // A name clash blocks only a new copy: a user playlist named "Chill " stops a YouTube
            // "chill" from being added, and newId is never called.
            if (nameTaken(playlists, name)) return playlists
            return playlists + LocalPlaylist(
                id = newId(), name = name, songs = refs,
                account = account, youtubeId = youtubeId, coverUrl = coverUrl,
            )
        }
        // Matches on id rather than youtubeId, so only the found playlist changes; copy keeps its
        // id, imported flag and other fields.
        return playlists.map { if (it.id == mine.id) it.copy(name = name, songs = refs, account = account, coverUrl = coverUrl) else it }
    }

    /**
     * True when a playlist already carries [name], compared trimmed and
     * case-insensitively.
     */
    fun nameTaken(playlists: List<LocalPlaylist>, name: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        val key = name.trim().lowercase(Locale.ROOT)
        return playlists.any { it.name.trim().lowercase(Locale.ROOT) == key }
    }

    /**
     * The stored playlists with every YouTube copy the account no longer holds
     * dropped.
     *
     * A copy is kept when [keep] names its playlist and it was copied through
     * [account]; playlists without a `youtubeId` are always kept.
     */
    fun drop(playlists: List<LocalPlaylist>, keep: Set<String>, account: String?): List<LocalPlaylist> =
        playlists.filter { p -> p.youtubeId == null || (p.youtubeId in keep && p.account == account) }

    /**
     * [stored] plus the YouTube ids of copies under the [MIGRATED] id scheme.
     * Copies flagged `imported` are left out.
     */
    fun skip(stored: Set<String>, playlists: List<LocalPlaylist>): Set<String> =
        stored + playlists.filter { it.id.startsWith(MIGRATED) && !it.imported }.map { it.id.removePrefix(MIGRATED) }

    /**
     * The library with the copies of migrated-away playlists dropped, plus the id
     * set that [skip] records.
     */
    fun withoutCopiesOfMigrated(playlists: List<LocalPlaylist>): Pair<List<LocalPlaylist>, Set<String>> {
        val migrated = skip(emptySet(), playlists)
        // The ids are returned too, so the caller can record them; a playlist with id yt-ABC drops
        // any playlist whose youtubeId is ABC.
        return playlists.filterNot { it.youtubeId in migrated } to migrated
    }

    /**
     * [pins] with ids rewritten through [renamed], duplicates removed. Pins not
     * in [renamed] are kept as they are.
     */
    fun repin(pins: List<String>, renamed: Map<String, String>): List<String> =
        pins.map { renamed[it] ?: it }.distinct()
}

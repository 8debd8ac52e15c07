/*
 * Builds the Your Library list by reading many stores through replaceable reader functions and
 * publishes it as a StateFlow for the UI. filter() runs items() at once for the chosen filter and
 * stores the filter and the list together; refresh() reruns the current filter. items() reads
 * every source at call time, so the list is a snapshot and stays stale until refresh() is called
 * after a store changes. The result has three parts: pinned system entries, then the user's own
 * playlists, then everything else, with each of the last two sorted by last play and then by add
 * time.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.LibraryStore
import com.drameto.data.library.LocalPlaylist
import com.drameto.data.library.SavedList
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.local.DesktopLocalMusic
import com.drameto.desktop.play.PlayContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Your Library: Liked songs, your named playlists, saved playlists/albums/shows,
 *  followed artists and local downloads, ordered newest-first. */
class LibraryModel(
    private val sources: Sources = Sources(),
) {
    /**
     * Holds the last built list. Only filter() writes it, so until filter() or refresh() first
     * runs, observers see LibraryState's defaults rather than anything read from the sources.
     */
    private val _state = MutableStateFlow(LibraryState())
    /**
     * Read-only view for collectors; the list changes only through filter() or refresh().
     */
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    /** Readers for every source, so [items] is a fold over data; the defaults
     *  read the real stores. */
    class Sources(
        val liked: () -> Int = { LibraryStore.liked.value.size },
        val playlists: () -> List<LocalPlaylist> = { LibraryStore.playlists.value },
        val saved: () -> List<SavedList> = { LibraryStore.savedLists.value },
        val followed: () -> List<NewReleases.Followed> = { NewReleases.followed.value },
        /** Play timestamps per collection browseId. */
        val plays: () -> List<com.drameto.data.history.CollectionPlay> = {
            com.drameto.data.history.ListenedCollections.plays.value
        },
        /** Per-track play history; dates local playlists by their latest-played track. */
        val history: () -> List<com.drameto.data.history.PlayRecord> = {
            com.drameto.data.history.History.records.value
        },
        /** Audio downloaded from podcast episodes → "Your Episodes". */
        val episodes: () -> Int = {
            val ids = com.drameto.data.download.Downloads.doneNow().map { it.song.videoId }.toHashSet()
            com.drameto.data.podcasts.Podcasts.yourEpisodes(ids).size
        },
        /** Saved chapters → counted toward the "Your Episodes" playlist size. */
        val savedChapters: () -> Int = { com.drameto.data.podcasts.Podcasts.chapters.value.size },
        /** Subscribed podcast shows. */
        val shows: () -> List<com.drameto.data.podcasts.PodcastShow> = {
            com.drameto.data.podcasts.Podcasts.subscriptions.value
        },
        /** Latest podcast-listen timestamp per show browseId: when you last
         *  listened to an episode belonging to that show. */
        val showPlays: () -> Map<String, Long> = {
            com.drameto.data.podcasts.Podcasts.progress.value.values
                .asSequence()
                .mapNotNull { p -> p.episode.showBrowseId?.let { it to p.updatedAt } }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, ts) -> ts.max() }
        },
        /** Track ids with a finished local download (the Downloads filter). */
        val downloaded: () -> Set<String> = { com.drameto.data.download.Downloads.doneNow().map { it.song.videoId }.toSet() },
        /** Saved collections mirrored for offline. */
        val downloadedLists: () -> List<com.drameto.data.download.DownloadedLists.Saved> = { com.drameto.data.download.DownloadedLists.lists.value },
        /** Saved smart playlists. */
        val smart: () -> List<com.drameto.data.library.SmartPlaylist> = { LibraryStore.smartPlaylists.value },
        /** Number of local tracks, or null when no local folder is set. */
        val localFiles: () -> Int? = {
            if (DesktopPrefs.localFolders.value.isEmpty()) null else DesktopLocalMusic.tracks.value.size
        },
    )

    /** Apply [f] and rebuild the filtered view. */
    fun filter(f: LibraryFilter) {
        // The filter and its list go into one new state object, so an observer never sees a filter
        // paired with a list built for a different filter. items() runs on the caller's thread and
        // calls each needed source function.
        _state.value = LibraryState(filter = f, items = items(f))
    }

    /** Recompute the current filter (call after mutating the stores). */
    fun refresh() = filter(_state.value.filter)

    /** Fold of the live stores into the Library list for [f]:
     *  Liked · local playlists · saved playlists/albums/shows · followed artists. */
    fun items(f: LibraryFilter): List<LibraryItem> {
        // Latest play per collection browseId.
        val lastPlayedById: Map<String, Long> = sources.plays().associate { it.browseId to (it.playedAt.maxOrNull() ?: 0L) }
        // Latest play per track, used to date local playlists.
        val trackLastPlay = HashMap<String, Long>()
        // Keeps the highest playedAt per track. For example, records for the same id at 5, 9 and 7
        // leave 9. Because a missing entry counts as 0, a record with playedAt of 0 or below is
        // never stored.
        for (r in sources.history()) {
            if (r.playedAt > (trackLastPlay[r.videoId] ?: 0L)) trackLastPlay[r.videoId] = r.playedAt
        }
        // Downloaded-library filter: the set of locally-offline track ids and, from
        // the mirrored lists, which collections kept any offline track.
        val downloadedIds: Set<String> = if (f == LibraryFilter.DOWNLOADED) sources.downloaded() else emptySet()
        // A mirrored list qualifies when any of its songIds has a finished download. For example,
        // songIds [x, y] with downloaded {y} keeps the list. For any other filter both sets are
        // empty, so every membership test later fails.
        val downloadedListIds: Set<String> = if (f == LibraryFilter.DOWNLOADED) {
            sources.downloadedLists()
                .filter { l -> l.songIds.any { it in downloadedIds } }
                .mapTo(HashSet()) { it.id }
        } else emptySet()
        // Pinned system entries, always listed first.
        val stored = buildList {
            // Liked songs is listed even with nothing liked, giving "0 songs". The singular form
            // is used only for exactly 1.
            if (f == LibraryFilter.ALL || f == LibraryFilter.PLAYLISTS) {
                val liked = sources.liked()
                add(LibraryItem("liked", "Liked songs", "Playlist · ${if (liked == 1) "1 song" else "$liked songs"}", null, LibraryItem.Kind.LIKED, Page.LikedSongs))
            }
            // Downloads playlist, shown only when audio is downloaded.
            if ((f == LibraryFilter.ALL || f == LibraryFilter.PLAYLISTS || f == LibraryFilter.DOWNLOADED) &&
                sources.downloaded().isNotEmpty()
            ) {
                // The emptiness check calls sources.downloaded() directly rather than using
                // downloadedIds, because downloadedIds is empty for every filter except
                // DOWNLOADED.
                add(LibraryItem("downloads", "Downloads", "Playlist · On this PC", null, LibraryItem.Kind.DOWNLOADS, Page.Downloads))
            }
            if (f == LibraryFilter.ALL || f == LibraryFilter.PODCASTS) {
                // Downloaded episodes + saved chapters folded into one playlist item.
                val episodeCount = sources.episodes()
                val chapterCount = sources.savedChapters()
                // Either count alone is enough. For example, 0 episodes with 2 saved chapters
                // still adds the entry.
                if (episodeCount > 0 || chapterCount > 0) {
                    add(LibraryItem("episodes", "Your Episodes", "Playlist · ${yourEpisodesCount(episodeCount, chapterCount)}", null, LibraryItem.Kind.EPISODES, Page.YourEpisodes))
                }
            }
            // Local files shows whenever a folder is set, even with zero songs.
            if (f == LibraryFilter.ALL) sources.localFiles()?.let { n ->
                add(LibraryItem("local", "Local files", "Folder · ${if (n == 1) "1 song" else "$n songs"}", null, LibraryItem.Kind.LOCAL, Page.LocalFiles))
            }
        }
        // Entries that get sorted and split into own playlists and the rest. Pinned entries in
        // stored keep their fixed order instead.
        val displayed = buildList {
            if (f == LibraryFilter.ALL || f == LibraryFilter.PLAYLISTS || f == LibraryFilter.DOWNLOADED) {
                sources.playlists().forEach { p ->
                    // Downloaded filter to playlists with at least one offline track.
                    if (f == LibraryFilter.DOWNLOADED && p.songs.none { it.videoId in downloadedIds }) return@forEach
                    val n = p.songs.size
                    add(
                        LibraryItem(
                            p.id, p.name, "Playlist · ${if (n == 1) "1 song" else "$n songs"}", p.coverUrl ?: p.songs.firstOrNull()?.thumbnailUrl,
                            LibraryItem.Kind.PLAYLIST, Page.Playlist(p.id),
                            playedAt = p.songs.maxOfOrNull { trackLastPlay[it.videoId] ?: 0L } ?: 0L,
                            addedAt = p.createdAt,
                        ),
                    )
                }
            }
            // Each saved list becomes an album or a playlist depending on what kindOf reports for
            // its browseId. The same choice sets both the Kind and the Page it opens.
            sources.saved().forEach { s ->
                val isAlbum = kindOf(s.browseId) == PlayContext.Kind.ALBUM
                // PODCASTS, ARTISTS and any other filter not named here fall to else, so saved
                // lists are dropped for them.
                val keep = when (f) {
                    LibraryFilter.ALL -> true
                    LibraryFilter.ALBUMS -> isAlbum
                    LibraryFilter.PLAYLISTS -> !isAlbum
                    LibraryFilter.DOWNLOADED -> s.browseId in downloadedListIds
                    else -> false
                }
                if (!keep) return@forEach
                add(
                    LibraryItem(
                        s.browseId, s.title, s.subtitle.replace(" • ", " · "), s.thumbnailUrl,
                        if (isAlbum) LibraryItem.Kind.ALBUM else LibraryItem.Kind.PLAYLIST,
                        if (isAlbum) Page.Album(s.browseId) else Page.Playlist(s.browseId),
                        playedAt = lastPlayedById[s.browseId] ?: 0L, addedAt = s.savedAt,
                    ),
                )
            }
            // Downloaded-only mirrored lists (offline copies that aren't also
            // saved/owned) so the Downloads filter lists them all.
            if (f == LibraryFilter.DOWNLOADED) {
                // This excludes lists that already appeared through the saved loop or as owned
                // playlists, so none is listed twice. sources.playlists() is called again for each
                // candidate list.
                val savedIds = sources.saved().mapTo(HashSet()) { it.browseId }
                sources.downloadedLists().filter {
                    it.id in downloadedListIds && it.id !in savedIds && sources.playlists().none { p -> p.id == it.id }
                }
                    .forEach { l ->
                    val isAlbum = kindOf(l.id) == PlayContext.Kind.ALBUM
                    add(
                        LibraryItem(l.id, l.title, l.subtitle.replace(" • ", " · "), l.thumbnailUrl,
                            if (isAlbum) LibraryItem.Kind.ALBUM else LibraryItem.Kind.PLAYLIST,
                            if (isAlbum) Page.Album(l.id) else Page.Playlist(l.id),
                            playedAt = lastPlayedById[l.id] ?: 0L, addedAt = l.savedAt),
                    )
                }
            }
            if (f == LibraryFilter.ALL || f == LibraryFilter.PODCASTS) {
                // Shows sort by their latest episode listen.
                val showLast = sources.showPlays()
                // Shows with no listen get playedAt 0. They then fall back to the addedAt
                // tie-break below.
                sources.shows().forEachIndexed { i, s ->
                    add(
                        LibraryItem(
                            s.browseId, s.title, "Podcast${if (s.author.isBlank()) "" else " · ${s.author}"}",
                            s.thumbnailUrl, LibraryItem.Kind.SHOW, Page.Show(s.browseId),
                            playedAt = showLast[s.browseId] ?: 0L,
                            // Negated subscription index keeps the shows' list order on ties.
                            addedAt = -i.toLong(),
                        ),
                    )
                }
            }
            // Artists are dated by collection plays keyed by their browseId, and their addedAt is
            // the time they were followed.
            if (f == LibraryFilter.ALL || f == LibraryFilter.ARTISTS) {
                sources.followed().forEach { a ->
                    add(
                        LibraryItem(a.browseId, a.name, "Artist", a.thumbnailUrl, LibraryItem.Kind.ARTIST, Page.Artist(a.browseId),
                            playedAt = lastPlayedById[a.browseId] ?: 0L, addedAt = a.followedAt),
                    )
                }
            }
        }
        // My named local playlists come first, then everything else; each group is
        // ordered most-recently-played to least, with recently-added as the
        // tie-break. Pinned system entries stay on top.
        val order = compareByDescending<LibraryItem> { it.playedAt }.thenByDescending { it.addedAt }
        // The comparator sorts by playedAt descending, then by addedAt descending. For example,
        // two unplayed items with addedAt 10 and 20 come out as 20 then 10.
        val ownedIds = sources.playlists().mapTo(HashSet()) { it.id }
        // Only PLAYLIST items whose id matches a local playlist go into mine. Saved playlists,
        // albums, shows and artists all go to rest.
        val (mine, rest) = displayed.partition { it.kind == LibraryItem.Kind.PLAYLIST && it.id in ownedIds }
        // stored is not sorted, so pinned entries keep their fixed order of Liked, Downloads, Your
        // Episodes, Local files.
        return stored + mine.sortedWith(order) + rest.sortedWith(order)
    }

    /**
     * newPlaylist changes LibraryStore only. A LibraryModel's state does not show the new playlist
     * until refresh() is called.
     */
    companion object {
        /** Creates a playlist from the trimmed [name], falling back to the next
         *  default playlist name when it is blank. */
        fun newPlaylist(name: String): String {
            // Trimming first means a name made only of whitespace, such as "   ", becomes empty
            // and so takes the default name.
            val trimmed = name.trim()
            // ifEmpty calls nextPlaylistName() only when the trimmed name is empty. The String
            // that createPlaylist returns is passed back unchanged.
            val title = trimmed.ifEmpty { nextPlaylistName() }
            return LibraryStore.createPlaylist(title)
        }
    }
}

/*
 * Keeps the whole library as one immutable LibraryDocument and rebuilds it for every change:
 * update runs a transform on the current document, and publish copies the result into the
 * per-section flows and tells LibraryArtwork which thumbnails are still in use. init must run
 * first, because it loads library.json, publishes it, sets ready and starts the background save
 * loop. Edits to playlists that are not imported are reported to the active PlaylistOpLog after
 * the document has changed. The apply…FromSync methods write sync results straight into the
 * document and emit no ops.
 */
package com.drameto.data.library

import android.content.Context
import com.drameto.data.SavedFile
import com.drameto.data.accountsync.KlangPlaylistSink
import com.drameto.data.accountsync.LibrarySide
import com.drameto.data.accountsync.PlaylistOpLog
import com.drameto.data.accountsync.PlaylistOps
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.spotify.SpotifyLikes
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The user's local library: liked songs, playlists, saved lists, hidden and disliked songs,
 * stored in `library.json`. Everything is observable; screens collect it directly.
 */
object LibraryStore : KlangPlaylistSink, LibrarySide {
    /**
     * ignoreUnknownKeys lets a stored or imported document that has fields LibraryDocument doesn't
     * declare still decode instead of throwing.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO keeps
     * file writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The single source of truth. Every underscored flow below is written only by publish, so each
     * one always mirrors a section of this document.
     */
    internal val doc = MutableStateFlow(LibraryDocument())

    /**
     * Newest first, because setLiked and applyLikesFromSync put new entries at the front.
     */
    private val _liked = MutableStateFlow<List<SongRef>>(emptyList())
    override val liked: StateFlow<List<SongRef>> = _liked.asStateFlow()
    /**
     * Set to true only after init has published the loaded document, so a collector that waits for
     * it sees real data.
     */
    private val _ready = MutableStateFlow(false)
    /** True once [init] has loaded the library. */
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _playlists = MutableStateFlow<List<LocalPlaylist>>(emptyList())
    val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()

    private val _savedLists = MutableStateFlow<List<SavedList>>(emptyList())
    override val savedLists: StateFlow<List<SavedList>> = _savedLists.asStateFlow()

    private val _disliked = MutableStateFlow<Set<String>>(emptySet())
    /** Song ids the user disliked; liking one lifts the dislike. */
    override val disliked: StateFlow<Set<String>> = _disliked.asStateFlow()

    private val _smart = MutableStateFlow<List<SmartPlaylist>>(emptyList())
    val smartPlaylists: StateFlow<List<SmartPlaylist>> = _smart.asStateFlow()

    /**
     * publish builds this from the hiddenSongs and hiddenArtists sections together.
     */
    private val _hidden = MutableStateFlow(HiddenList.EMPTY)
    override val hidden: StateFlow<HiddenList> = _hidden.asStateFlow()

    /**
     * Stays null until init runs, so flush does nothing before then.
     */
    private var saved: SavedFile? = null

    const val UNDO_MS = 8000L

    /**
     * Reads doc rather than _disliked; both hold the same set because publish writes them
     * together.
     */
    fun isDisliked(videoId: String): Boolean = doc.value.disliked.contains(videoId)

    /** Mark a song as disliked. Disliking also removes it from liked. */
    fun dislike(song: Song) = update { d ->
        d.copy(
            liked = d.liked.filterNot { it.videoId == song.videoId },
            disliked = d.disliked + song.videoId,
        )
    }

    // ----- Smart playlists -----

    fun smartPlaylist(id: String): SmartPlaylist? = _smart.value.firstOrNull { it.id == id }

    /**
     * The new list goes to the front, and a blank name becomes "Smart playlist". The op is emitted
     * after the update, so the op log sees the stored list.
     */
    fun createSmartPlaylist(name: String, rules: SmartRules): String {
        val id = UUID.randomUUID().toString()
        val pl = SmartPlaylist(id, name.trim().ifEmpty { "Smart playlist" }, rules)
        update { it.copy(smartPlaylists = listOf(pl) + it.smartPlaylists) }
        klangOps()?.smart(pl)
        return id
    }

    /**
     * A blank name keeps the current name. An unknown id leaves the document unchanged, and the
     * lookup in also then finds nothing, so no op is sent.
     */
    fun updateSmartPlaylist(id: String, name: String, rules: SmartRules) = update { d ->
        d.copy(smartPlaylists = d.smartPlaylists.map {
            if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }, rules = rules) else it
        })
    }.also { smartPlaylist(id)?.let { pl -> klangOps()?.smart(pl) } }

    fun deleteSmartPlaylist(id: String) {
        // Checked before removal, so a deleted op is sent only for an id that existed.
        val had = smartPlaylist(id) != null
        update { it.copy(smartPlaylists = it.smartPlaylists.filterNot { p -> p.id == id }) }
        if (had) klangOps()?.deleted(id)
    }

    /**
     * Hiding a song again drops its old entry and puts a fresh one with a new hiddenAt at the
     * front, so there is never more than one entry per videoId.
     */
    fun hideSong(song: Song): HiddenSong {
        val hi = HiddenSong(
            song.videoId,
            song.title,
            song.artist,
            song.thumbnailUrl,
            System.currentTimeMillis(),
        )
        update { d ->
            d.copy(hiddenSongs = listOf(hi) + d.hiddenSongs.filterNot { it.videoId == song.videoId })
        }
        return hi
    }

    fun unhideSong(videoId: String) = update {
        it.copy(hiddenSongs = it.hiddenSongs.filterNot { s -> s.videoId == videoId })
    }

    /** Hide the song's main artist. Returns the entry, or null when there is no artist name. */
    fun hideArtist(song: Song): HiddenArtist? {
        // When the main artist name is blank, nothing is stored and the caller gets null.
        val name = HiddenList.mainArtist(song.artist).takeIf { it.isNotBlank() } ?: return null
        val ha = HiddenArtist(name, song.artistId, System.currentTimeMillis())
        // Entries are deduplicated by key, and the newest goes first.
        update { d ->
            d.copy(hiddenArtists = listOf(ha) + d.hiddenArtists.filterNot { it.key == ha.key })
        }
        return ha
    }

    fun unhideArtist(key: String) = update {
        it.copy(hiddenArtists = it.hiddenArtists.filterNot { a -> a.key == key })
    }

    fun isSaved(browseId: String): Boolean = _savedLists.value.any { it.browseId == browseId }

    /**
     * The list is removed by browseId in both cases. Saving adds a copy with a fresh savedAt at
     * the front, so saving a list again moves it to the top.
     */
    fun setSaved(
        list: SavedList,
        saved: Boolean,
    ) = update { d ->
        val rest = d.savedLists.filterNot { it.browseId == list.browseId }
        d.copy(savedLists = if (saved) {
            listOf(list.copy(savedAt = System.currentTimeMillis())) + rest
        } else {
            rest
        })
    }

    /**
     * The order matters. The document is published before ready is set, and the save loop starts
     * last so it never writes the empty default over the file before the load.
     */
    fun init(context: Context) {
        val file = SavedFile(File(context.filesDir, "library.json"), "LibraryStore")
        saved = file
        // read gets an empty LibraryDocument as its fallback, along with a decoder that uses the
        // lenient json above.
        publish(file.read(LibraryDocument()) { json.decodeFromString(LibraryDocument.serializer(), it) })
        _ready.value = true
        val filesDir = context.filesDir
        SongStandIns.init(filesDir)
        // Persist changes in the background.
        val loaded = doc.value
        scope.launch {
            // Each save encodes the document as it is once changes settle.
            saveLibraryOnChange(file, loaded)
        }
    }

    /** Platform playlist ids the imports skip; YouTube's also covers what [YouTubeCopies.skip] adds. */
    val spotifySkip: Set<String> get() = doc.value.spotifySkip
    /**
     * Combines the stored skip set with whatever YouTubeCopies.skip derives from the current
     * playlists.
     */
    val youtubeSkip: Set<String> get() = doc.value.let { YouTubeCopies.skip(it.youtubeSkip, it.playlists) }

    /** Report the Klang lists queued in [LibraryDocument.youtubeUnreported] as created, once an
     *  op log is active, then clear the queue. */
    @Synchronized
    fun reportMigratedPlaylists() {
        // Returns before touching the queue, so the queued ids wait for a later call.
        val ops = klangOps() ?: return   // no op log yet — leave the ids queued
        val ids = doc.value.youtubeUnreported
        if (ids.isEmpty()) return
        // Only queued ids that still exist and are not imported get a created op. The whole queue
        // is cleared anyway. For example, with queue {a, b} where a has been deleted, only b is
        // reported and the queue ends up empty.
        _playlists.value.filter { it.id in ids && isKlang(it) }.forEach { ops.created(it) }
        update { it.copy(youtubeUnreported = emptySet()) }
    }

    fun flush() {
        // Passes the same encoder as the save loop, so a forced write and a background write
        // produce identical output.
        saved?.flushIfDirty { json.encodeToString(LibraryDocument.serializer(), doc.value) }
    }

    /**
     * Expects a complete document, since every section flow is overwritten from it. doc is set
     * first so that reads through doc match what the flows then emit.
     */
    private fun publish(d: LibraryDocument) {
        doc.value = d
        _liked.value = d.liked
        _playlists.value = d.playlists
        _savedLists.value = d.savedLists
        _hidden.value = HiddenList(d.hiddenSongs, d.hiddenArtists)
        _disliked.value = d.disliked
        _smart.value = d.smartPlaylists
        // Keep artwork for every thumbnail the library still references — liked songs + playlist tracks.
        com.drameto.data.library.LibraryArtwork.keep(
            d.liked.map { it.thumbnailUrl }
                .plus(d.playlists.flatMap { p -> p.songs.map { it.thumbnailUrl } }),
        )
    }

    @Synchronized
    private fun update(t: (LibraryDocument) -> LibraryDocument) = publish(t(doc.value))

    // ----- Liked songs / never-recommend -----

    fun isLiked(videoId: String): Boolean = _liked.value.any { it.videoId == videoId }

    /** Add to or remove from liked. Liking a song lifts any dislike on it. */
    fun setLiked(song: Song, liked: Boolean) {
        // Liking a song again removes its old entry and adds a fresh SongRef.added at the front.
        // Unliking leaves dislikes alone.
        update { d ->
            val without = d.liked.filterNot { it.videoId == song.videoId }
            d.copy(
                liked = if (liked) listOf(SongRef.added(song)) + without else without,
                disliked = if (liked) d.disliked - song.videoId else d.disliked,
            )
        }
        // Mirror the change to Spotify.
        SpotifyLikes.liked(song, liked)
    }

    // ----- Playlists -----

    /** Whether the playlist is Klang's own rather than imported from another service. */
    private fun isKlang(p: LocalPlaylist): Boolean = !p.imported

    /**
     * An unknown id counts as not Klang's, so no op is sent for it.
     */
    private fun isKlang(id: String): Boolean = playlist(id)?.let(::isKlang) == true

    // The active op log, or null when none is installed; every emit below is then skipped.
    private fun klangOps(): PlaylistOpLog? = PlaylistOps.active

    /** The playlists Klang owns (not imported from another service). */
    override val klangPlaylists: List<LocalPlaylist> get() = _playlists.value.filter { isKlang(it) }

    /**
     * Every smart playlist counts as Klang's; there is no imported flag to filter on.
     */
    override val klangSmartPlaylists: List<SmartPlaylist> get() = _smart.value

    /** Apply Klang playlists from a sync without emitting ops. A [managed] Klang list takes the
     *  synced version from [lists], or goes when [lists] no longer has it, unless it is still
     *  waiting to be reported; lists new to this device go first, newest first. Smart playlists
     *  are merged the same way. YouTube copies of migrated lists are dropped, their ids skipped
     *  from then on, and pins to them moved to the migrated list. */
    override fun applyKlangPlaylistsFromSync(
        lists: List<LocalPlaylist>,
        smart: List<SmartPlaylist>,
        managed: Set<String>,
    ) {
        // Filled inside the update lambda and read after it, to repin the UI.
        var replaced: Set<String> = emptySet()
        update { d ->
            val panel = lists.associateBy { it.id }
            val have = d.playlists.mapTo(HashSet()) { it.id }
            // A Klang list that is in managed and not waiting to be reported is replaced by its
            // synced version, or dropped by mapNotNull when lists lacks it. Imported, unmanaged
            // and queued lists are kept as they are. For example, with managed {a, b} and lists
            // [a'], a becomes a' and b disappears.
            val kept = d.playlists.mapNotNull { p ->
                if (isKlang(p) && p.id in managed && p.id !in d.youtubeUnreported) panel[p.id] else p
            }
            val smartPanel = smart.associateBy { it.id }
            val smartHave = d.smartPlaylists.mapTo(HashSet()) { it.id }
            // Synced lists whose ids this device doesn't have go in front of the kept ones,
            // ordered by newest createdAt first.
            val merged = lists.filter { it.id !in have }.sortedByDescending { it.createdAt } + kept
            // The second value is a set of YouTube ids: it is matched against youtubeId and added
            // to youtubeSkip below.
            val (playlists, migrated) = YouTubeCopies.withoutCopiesOfMigrated(merged)
            // Computed from merged, before copies are removed, so it also catches the YouTube ids
            // of copies that have just been dropped.
            replaced = merged.mapNotNullTo(HashSet()) { p -> p.youtubeId?.takeIf { yid -> yid in migrated } }
            d.copy(
                playlists = playlists,
                smartPlaylists = smart.filter { it.id !in smartHave }.sortedByDescending { it.createdAt } +
                    d.smartPlaylists.mapNotNull { sp -> if (sp.id in managed) smartPanel[sp.id] else sp },
                youtubeSkip = d.youtubeSkip + migrated,
            )
        }
        if (replaced.isNotEmpty()) {
            // A pin written as "VL" plus an id moves to "yt-" plus the same id. For example, a
            // replaced id X maps the pin VLX to yt-X.
            val remap = replaced.associate { "VL$it" to "yt-$it" }
            AppSettings.updateUi { ui ->
                if (ui.pinnedPlaylists.none { it in remap }) {
                    ui
                } else {
                    ui.copy(pinnedPlaylists = YouTubeCopies.repin(ui.pinnedPlaylists, remap))
                }
            }
        }
    }

    /** Keep a copy of a Spotify playlist: refresh the one made for [spotifyId] (songs, name, cover and
     *  [revision]), or make one if no playlist already has that name. */
    @Synchronized
    fun putSpotifyPlaylist(spotifyId: String, name: String, songs: List<Song>, revision: String?, coverUrl: String?) {
        // Duplicate songs are collapsed by videoId, keeping the first occurrence.
        val refs = songs.distinctBy { it.videoId }.map(SongRef::added)
        update { d ->
            if (spotifyId in d.spotifySkip) return@update d
            val mine = d.playlists.firstOrNull { it.spotifyId == spotifyId }
            if (mine != null) return@update d.copy(playlists = d.playlists.map {
                if (it.id == mine.id) it.copy(name = name, songs = refs, spotifyRevision = revision, coverUrl = coverUrl) else it
            })
            if (YouTubeCopies.nameTaken(d.playlists, name)) return@update d
            val p = LocalPlaylist(UUID.randomUUID().toString(), name, refs, spotifyId = spotifyId, spotifyRevision = revision, coverUrl = coverUrl)
            d.copy(playlists = d.playlists + p)
        }
    }

    /** Add or update a YouTube playlist by its id; see [YouTubeCopies.put]. */
    fun putYouTubePlaylist(youtubeId: String, name: String, songs: List<Song>, coverUrl: String?, account: String?) = update { d ->
        d.copy(playlists = YouTubeCopies.put(d.playlists, youtubeId, name, songs.map(SongRef::of), coverUrl, account) { UUID.randomUUID().toString() })
    }

    /** Drop the YouTube lists of [account] whose ids aren't in [keep]; see [YouTubeCopies.drop]. */
    fun dropYouTubePlaylists(keep: Set<String>, account: String?) = update { d ->
        d.copy(playlists = YouTubeCopies.drop(d.playlists, keep, account))
    }

    /** Drop the Spotify-imported lists whose ids aren't in [keep]; other lists stay. */
    fun dropSpotifyPlaylists(keep: Set<String>) = update { d ->
        d.copy(playlists = d.playlists.filter { it.spotifyId == null || it.spotifyId in keep })
    }

    /** Create a playlist, optionally starting with [first]. Returns its id. */
    @Synchronized
    fun createPlaylist(name: String, first: Song? = null): String {
        // The new playlist goes to the front, and a blank name becomes "New playlist". first, when
        // given, becomes its only song.
        val id = UUID.randomUUID().toString()
        val p = LocalPlaylist(id, name.trim().ifEmpty { "New playlist" }, listOfNotNull(first?.let(SongRef::added)))
        update { it.copy(playlists = listOf(p) + it.playlists) }
        klangOps()?.created(p)
        return id
    }

    /** Append a song to a playlist, unless it's already there. */
    fun addToPlaylist(id: String, song: Song) = addAllToPlaylist(id, listOf(song))

    /** Append songs to a playlist, skipping any already in it. */
    @Synchronized
    fun addAllToPlaylist(id: String, songs: List<Song>) {
        // An unknown id does nothing.
        val was = playlist(id) ?: return
        if (was.imported) {
            // Editing an imported list detaches it from its source; report it once it's a Klang list.
            val have = was.songs.mapTo(HashSet()) { it.videoId }
            // HashSet.add returns false for an id already seen, so this filter skips songs already
            // in the list and also repeats within songs.
            val added = songs.filter { have.add(it.videoId) }.map(SongRef::added)
            if (added.isEmpty()) return
            // Clearing the source ids detaches the list from the service it was imported from.
            editPlaylist(id) {
                it.copy(
                    songs = it.songs + added,
                    spotifyId = null,
                    youtubeId = null,
                    spotifyRevision = null,
                    account = null,
                )
            }
            // Reported as created, with its full song list, only if the edited list now counts as
            // Klang's.
            playlist(id)?.takeIf(this::isKlang)?.let { klangOps()?.created(it) }
            return
        }
        // Only what was actually added (dupes by videoId are skipped) is reported.
        var added = emptyList<SongRef>()
        editPlaylist(id) { p ->
            val have = p.songs.mapTo(HashSet()) { it.videoId }
            // Assigned inside the lambda so the op below reports exactly what was added.
            added = songs.filter { have.add(it.videoId) }.map(SongRef::added)
            p.copy(songs = p.songs + added)
        }
        // No op is sent when every song was already present.
        if (added.isNotEmpty() && isKlang(id)) {
            klangOps()?.added(id, added)
        }
    }

    /** Swap [videoId] for [song] in liked songs and in every Klang list holding it, keeping each
     *  entry's added time; where [song] is already present the old entry is just dropped. */
    @Synchronized
    fun replaceSong(videoId: String, song: Song) {
        // Replacing a song with itself would change nothing.
        if (videoId == song.videoId) return
        // For example, with refs [A, B], swapping A for C gives [C, B], and C keeps A's addedAt.
        // With refs [A, C], A is simply dropped, giving [C].
        fun swap(refs: List<SongRef>): List<SongRef> {
            if (refs.none { it.videoId == videoId }) return refs
            val has = refs.any { it.videoId == song.videoId }
            return refs.mapNotNull { r ->
                when {
                    r.videoId != videoId -> r
                    has -> null
                    else -> SongRef.of(song).copy(addedAt = r.addedAt)
                }
            }
        }
        // Taken before the update, so the loop below can compare each list with its contents
        // before the swap. Imported lists are left alone, while liked songs are always swapped.
        val mine = _playlists.value.filter { isKlang(it) && it.songs.any { r -> r.videoId == videoId } }
        update { d ->
            d.copy(
                liked = swap(d.liked),
                playlists = d.playlists.map { if (it in mine) it.copy(songs = swap(it.songs)) else it },
            )
        }
        val ops = klangOps() ?: return
        mine.forEach { before ->
            if (before.songs.none { it.videoId == song.videoId }) {
                playlist(before.id)?.songs?.firstOrNull { it.videoId == song.videoId }?.let {
                    ops.added(before.id, listOf(it), videoId)
                }
            }
            // Sent for every affected list, after any added op.
            ops.removed(before.id, videoId)
        }
    }

    /** Record [song] as added to the local list [id] mirroring Spotify playlist [spotifyId],
     *  unless it's already there. */
    @Synchronized
    internal fun confirmSpotifyAddition(id: String, spotifyId: String, song: Song) {
        editPlaylist(id) { p ->
            val same = p.spotifyId == spotifyId && p.songs.none { it.videoId == song.videoId }
            if (same) {
                p.copy(
                    songs = p.songs + SongRef.of(song),
                    spotifyRevision = null,
                )
            } else {
                p
            }
        }
    }

    /** Drop the song at [index]; logs a remove op by videoId for Klang lists. */
    @Synchronized
    fun removeFromPlaylist(id: String, index: Int) {
        val songs = playlist(id)?.songs ?: return
        // An out-of-range index returns early, with no edit and no op.
        val victim = songs.getOrNull(index) ?: return
        editPlaylist(id) { p -> p.copy(songs = p.songs.filterIndexed { i, _ -> i != index }) }
        // The op carries the videoId rather than the index.
        if (isKlang(id)) klangOps()?.removed(id, victim.videoId)
    }

    /** Drop every song carrying one of [videoIds], from the last index back so the earlier
     *  indices stay valid. */
    @Synchronized
    fun removeSongsFromPlaylist(id: String, videoIds: Collection<String>) {
        // With matches at indices 1 and 3, index 3 is removed before 1, so 1 still points at the
        // right song. Each removal sends its own op.
        val p = playlist(id) ?: return
        p.songs.withIndex()
            .filter { it.value.videoId in videoIds }
            .map { it.index }
            .sortedDescending()
            .forEach { removeFromPlaylist(id, it) }
    }

    /** A removal the user can undo — the displaced song and where it stood. */
    class Removed(val playlistId: String, val index: Int, val song: SongRef)

    /** Like [removeFromPlaylist] but hands back what it took out, for undo. Null when there was
     *  nothing at [index]. */
    @Synchronized
    fun removeUndoably(id: String, index: Int): Removed? {
        /**
         * The song is captured before it is removed, so the Removed value can restore it.
         */
        val gone = playlist(id)?.songs?.getOrNull(index) ?: return null
        removeFromPlaylist(id, index)
        return Removed(id, index, gone)
    }

    /** Put a removed song back where it was. Emits an `added` op anchored before the song that
     *  now follows it. */
    @Synchronized
    fun undoRemove(removed: Removed) {
        val p = playlist(removed.playlistId) ?: return
        // The index is clamped, so it still works if the list has shrunk in the meantime. An index
        // past the end appends the song.
        val at = removed.index.coerceIn(0, p.songs.size)
        val songs = p.songs.toMutableList().apply { add(at, removed.song) }
        editPlaylist(removed.playlistId) { it.copy(songs = songs) }
        if (isKlang(removed.playlistId)) {
            // The anchor is the song after the reinserted one, or null when it was put back at the
            // end.
            klangOps()?.added(removed.playlistId, listOf(removed.song), songs.getOrNull(at + 1)?.videoId)
        }
    }

    /** Move the song at [from] to [to], logging a move op for Klang lists. */
    @Synchronized
    fun movePlaylistItem(id: String, from: Int, to: Int) {
        val p = playlist(id) ?: return
        // Out-of-range indices and moving a song onto itself do nothing.
        if (from !in p.songs.indices || to !in p.songs.indices || from == to) return
        // For example, [A, B, C] with from 0 and to 2: removeAt gives [B, C], and add(2, A) gives
        // [B, C, A].
        val songs = p.songs.toMutableList().apply { add(to, removeAt(from)) }
        editPlaylist(id) { it.copy(songs = songs) }
        // The op names the moved song and the song now after it, which is null at the end.
        if (isKlang(id)) klangOps()?.moved(id, songs[to].videoId, songs.getOrNull(to + 1)?.videoId)
    }

    /**
     * A blank name keeps the old one, and an unchanged name skips both the edit and the op. A
     * playlist with a null name is never renamed.
     */
    @Synchronized
    fun renamePlaylist(id: String, name: String) {
        val was = playlist(id) ?: return
        val old = was.name ?: return
        val new = name.trim().ifEmpty { old }
        if (new == old) return
        editPlaylist(id) { it.copy(name = new) }
        if (isKlang(id)) klangOps()?.renamed(id, new)
    }

    @Synchronized
    fun deletePlaylist(id: String) {
        // The op is sent before the removal, because afterwards playlist(id) is null and isKlang
        // can no longer tell.
        playlist(id)?.let { if (isKlang(it)) klangOps()?.deleted(id) }
        update { it.copy(playlists = it.playlists.filterNot { p -> p.id == id }) }
    }

    fun playlist(id: String): LocalPlaylist? = _playlists.value.firstOrNull { it.id == id }

    /** Apply [t] to the playlist with [id]. */
    private fun editPlaylist(id: String, t: (LocalPlaylist) -> LocalPlaylist) =
        update { d ->
            d.copy(playlists = d.playlists.map { if (it.id == id) t(it) else it })
        }

    /** Merge likes from a sync: [upserts] not yet liked go first, known ones are updated in
     *  place, and [deletes] are removed. Liking also lifts any dislike. */
    override fun applyLikesFromSync(upserts: Map<String, SongRef>, deletes: Set<String>) {
        // For example, with liked [A, B], upserts {C, B'} and deletes {A}, the result is [C, B'].
        update { d ->
            val known = d.liked.mapTo(HashSet(), SongRef::videoId)
            d.copy(
                liked = (
                    upserts.values.filter { it.videoId !in known } +
                        d.liked.filter { it.videoId !in deletes }.map { upserts[it.videoId] ?: it }
                    ),
                disliked = d.disliked - upserts.keys,
            )
        }
    }

    /**
     * An incoming entry replaces the local one with the same key. Deletes filter only local
     * entries, so a key present in both the incoming map and the deletes stays. Both lists are
     * re-sorted by newest hiddenAt.
     */
    override fun applyHiddenFromSync(
        songs: Map<String, HiddenSong>,
        artists: Map<String, HiddenArtist>,
        deletedSongs: Set<String>,
        deletedArtists: Set<String>,
    ) {
        update { d ->
            d.copy(
                hiddenSongs = (songs.values + d.hiddenSongs.filter {
                    it.videoId !in deletedSongs && it.videoId !in songs
                }).sortedByDescending { it.hiddenAt },
                hiddenArtists = (artists.values + d.hiddenArtists.filter {
                    it.key !in deletedArtists && it.key !in artists
                }).sortedByDescending { it.hiddenAt },
            )
        }
    }

    override fun applySavedFromSync(
        lists: Map<String, SavedList>,
        deletedLists: Set<String>,
        disliked: Set<String>,
        undisliked: Set<String>,
    ) {
        // Additions are applied before removals, so an id that is in both disliked and undisliked
        // ends up not disliked.
        update { d ->
            d.copy(
                disliked = (d.disliked + disliked) - undisliked,
                savedLists = (lists.values + d.savedLists.filter {
                    // Incoming lists replace local ones by browseId, and the result is sorted by
                    // newest savedAt.
                    it.browseId !in deletedLists && it.browseId !in lists
                }).sortedByDescending { it.savedAt },
            )
        }
    }

    // ----- Backup -----

    /** The whole library as JSON, for backup. */
    fun exportJson(): JsonElement = json.encodeToJsonElement(LibraryDocument.serializer(), doc.value)

    /**
     * Replaces every section at once through update, under its lock and without emitting ops.
     * Input that doesn't match the document schema makes decoding throw before anything changes.
     */
    fun importJson(element: JsonElement) = update { json.decodeFromJsonElement(LibraryDocument.serializer(), element) }
}

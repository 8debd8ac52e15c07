/*
 * Browses a collection id and takes its songs from the playlist shelf or a deep scan of the reply.
 * It then walks continuation tokens, merging only unseen video ids. Every step builds a snapshot,
 * which fills in missing song art from the header and filters songs through ContentFilter. The
 * final snapshot is cached under the owner read at the start.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryCache
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/**
 * Fetches a collection by its browse id and follows its continuations.
 *
 * onPage fires after every set of songs lands, so the collection grows in front of the user
 * instead of arriving as one block.
 */
internal suspend fun fetchCollection(browseId: String, onPage: ((Collection) -> Unit)?): Collection {
    // Read before any request, so the final save uses the owner that was current when the load
    // began.
    val owner = LibraryCache.owner()
    // A radio's playlist id starts with RD.
    val mix = browseId.removePrefix("VL").takeIf { it.startsWith("RD") }

    val root = try {
        Innertube.browse(browseId)
    } catch (e: CancellationException) {
        // Rethrown first so that a cancelled fetch never takes the mix fallback.
        throw e
    } catch (e: Exception) {
        // A mix that fails to browse falls back to the mix collection.
        if (mix != null) return MusicRepository.mixCollection(browseId, mix) ?: throw e
        throw e
    }

    val head = InnertubeParser.parseBrowseHeader(root)
    val first = InnertubeParser.parsePlaylistShelf(root)
    // An empty shelf counts as missing, so the deep scan runs instead.
    val fromShelf = first?.songs?.takeIf { it.isNotEmpty() }
    val songs = (fromShelf ?: InnertubeParser.collectSongsDeep(root))
        .distinctBy { it.videoId }.let { row ->
            if (browseId.startsWith("MPRE") && AppSettings.playback.value.songsOnly) {
                // For MPRE ids with songs-only on, rows are matched against the music-video rows
                // and then deduplicated by video id again.
                SongVersion.forRows(row, InnertubeParser.musicVideoRows(root)).distinctBy { it.videoId }
            } else row
        }
        .toMutableList()

    // Only a signed-in user's editable playlist can be ours.
    val owned = if (Innertube.cookie != null && InnertubeParser.isEditablePlaylist(browseId)) {
        InnertubeParser.parsePlaylistOwned(root)
    } else false

    onPage?.invoke(
        snapshot(browseId, head, songs, owned, root)
    )

    var token = first?.continuation
    val seen = HashSet<String>()
    var pages = 0
    // Stops on a null token, a repeated token, or after 100 pages; ++pages only runs once the
    // first two checks pass.
    while (token != null && seen.add(token) && ++pages <= 100) {
        val next = token.let { t -> withTimeoutOrNull(12_000) { nextPlaylistPage(t) } }
        // A 12-second timeout aborts the whole fetch, so nothing is cached.
        next ?: throw IOException("Playlist page timed out")
        val have = songs.mapTo(HashSet()) { it.videoId }
        // have.add also drops repeats within the new page itself.
        songs += next.songs.filter { have.add(it.videoId) }
        onPage?.invoke(
            snapshot(browseId, head, songs, owned, root)
        )
        token = next.continuation
    }

    val result = snapshot(browseId, head, songs, owned, root)
    LibraryCache.save(result, owner)
    return result
}

private fun snapshot(
    browseId: String,
    head: InnertubeParser.BrowseHeader?,
    songs: List<Song>,
    owned: Boolean?,
    doc: JsonObject,
): Collection {
    // Songs without their own art inherit the header's cover.
    val cover = head?.thumbnailUrl
    val kept = songs.map { if (it.thumbnailUrl != null) it else it.copy(thumbnailUrl = cover) }

    return Collection(
        browseId = browseId,
        title = head?.title.orEmpty(),
        subtitle = head?.subtitle.orEmpty(),
        thumbnailUrl = head?.thumbnailUrl,
        songs = ContentFilter.songs(kept),
        owned = owned,
        privacy = if (owned == true) InnertubeParser.parsePlaylistPrivacy(doc) else null,
    )
}

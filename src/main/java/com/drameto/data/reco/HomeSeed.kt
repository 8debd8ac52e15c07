/*
 * Builds home content from followed artists while the listener has fewer than SHORT_HISTORY plays.
 * artists picks the seed artists, and the caller turns them into Artist values. quickPicks weaves
 * their songs into one shelf, and mixes adds one mix per artist that is not already in the history
 * mixes. Every entry point checks isShort itself, so with enough plays seeding simply drops out.
 */
package com.drameto.data.reco

import com.drameto.data.ExploreFeed
import com.drameto.data.history.DailyMixes
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.releases.NewReleases
import com.drameto.i18n.Tr
import kotlin.random.Random

/**
 * The fallback for listeners whose own history is too thin to seed the home
 * shelves. The artists you follow stand in for plays until there are enough.
 *
 * Once the listener has a real history, the ordinary shelves are returned
 * unchanged and the followed artists step back.
 */
object HomeSeed {

    /**
     * Fewer plays than this counts as still starting out; at or above it, the
     * ordinary shelves carry the home screen on their own.
     */
    const val SHORT_HISTORY = 30

    /** How many followed artists to seed from at most. */
    const val MAX_ARTISTS = 4

    /** The title prefix of the seeded Quick Picks shelf. */
    const val TITLE_PREFIX = "Because you like "

    /**
     * Upper bound on songs in the seeded Quick Picks shelf, applied after any shuffle.
     */
    private const val MAX_PICKS = 20
    private const val MIX_MAX = 30
    /**
     * A seeded mix with fewer songs than this is dropped; MIX_MAX caps each mix.
     */
    private const val MIX_MIN = 6

    /** Whether the listener still has too few plays for the ordinary shelves. */
    fun isShort(plays: Int): Boolean = plays < SHORT_HISTORY

    /**
     * Which followed artists to seed from: the most recent follows, capped at
     * [MAX_ARTISTS].
     *
     * Empty whenever there is enough history to build from instead, so the
     * caller never has to check separately.
     */
    fun artists(followed: List<NewReleases.Followed>, plays: Int): List<NewReleases.Followed> {
        if (!isShort(plays)) return emptyList()
        // Newest follows come first, so with six follows only the four most recent are used.
        return followed.sortedByDescending { it.followedAt }.take(MAX_ARTISTS)
    }

    /**
     * A shelf that reads like Quick Picks. A [turn] of 0 keeps the woven order;
     * any other value shuffles with that seed.
     *
     * Null unless there are enough songs to make it worth a row.
     */
    fun quickPicks(seeds: List<Artist>, turn: Int = 0): HomeShelf? {
        // Top songs are woven before radio songs, and distinctBy keeps the first copy, so a song
        // in both lists keeps its place from the top list.
        val woven = (ExploreFeed.weave(seeds.map { it.top }) +
            ExploreFeed.weave(seeds.map { it.radio }))
            .distinctBy { it.videoId }
        // Random(turn) is seeded, so the same turn always gives the same order. The shuffle runs
        // over the whole woven list before take, so other turns can bring in songs beyond the
        // first 20.
        val songs = (if (turn == 0) woven else woven.shuffled(Random(turn))).take(MAX_PICKS)
        // The row is dropped when fewer than four songs survive.
        if (songs.size < MAX_ARTISTS) return null
        return HomeShelf(
            title = TITLE_PREFIX + names(seeds.map { it.name }),
            items = songs.map { song ->
                ShelfItem(
                    song.title,
                    song.artist,
                    song.thumbnailUrl,
                    song.videoId,
                    null,
                    song.isExplicit == true,
                )
            },
            subtitle = "From artists you follow",
        )
    }

    /**
     * Mixes for the listener who is still starting out: one per seed artist
     * that does not already lead a mix from history, and only if it has at
     * least [MIX_MIN] songs.
     */
    fun mixes(
        fromHistory: List<DailyMixes.Mix>,
        seeds: List<Artist>,
        plays: Int,
    ): List<DailyMixes.Mix> {
        // With enough history, the history mixes are returned as they are.
        if (!isShort(plays)) return fromHistory
        // Lead artist of each history mix, taken from the start of its subtitle.
        val led = fromHistory.mapTo(HashSet()) {
            // A subtitle "A, B and more" yields "a", which is compared case-insensitively against
            // seed names below.
            it.subtitle.substringBefore(",").trim().lowercase()
        }
        val seeded = seeds
            .filter { it.name.lowercase() !in led }
            .mapNotNull { seed ->
                val songs = ExploreFeed.weave(listOf(seed.top, seed.radio))
                    .distinctBy { it.videoId }
                    .take(MIX_MAX)
                // An artist with only five distinct songs gets no mix.
                if (songs.size < MIX_MIN) return@mapNotNull null
                DailyMixes.Mix(
                    "seed:" + seed.browseId,
                    Tr.f("{0} mix", seed.name),
                    Tr.f("{0} and artists like them", seed.name),
                    songs,
                )
            }
        // History mixes always come before seeded ones.
        return fromHistory + seeded
    }

    /** The artists named in a shelf title, abbreviated past three. */
    fun names(names: List<String>): String = when (names.size) {
        // The fallback case joins the first two names with a count of the rest, so five names give
        // "A, B and 3 more".
        0 -> "these artists"
        1 -> names[0]
        2 -> Tr.f("{0} and {1}", names[0], names[1])
        3 -> Tr.f("{0}, {1} and {2}", names[0], names[1], names[2])
        else -> Tr.f("{0}, {1} and {2} more", names[0], names[1], names.size - 2)
    }

    /** One artist's top songs and radio. */
    data class Artist(
        val browseId: String,
        val name: String,
        val top: List<Song>,
        val radio: List<Song>,
    )
}

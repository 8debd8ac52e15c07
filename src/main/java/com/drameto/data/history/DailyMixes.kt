/*
 * Builds the home's "Daily Mix" cards from play history: the most played artists each lead a mix,
 * joined by the artists most often heard on the same days, with those artists' played songs in an
 * order that changes once a day. Hidden songs and artists never feed a mix.
 */
package com.drameto.data.history

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.i18n.Tr
import java.util.Calendar
import java.util.TimeZone
import kotlin.random.Random

/**
 * Mixes made from what the listener already plays.
 */
object DailyMixes {

    private const val MAX_MIXES = 6
    private const val ARTISTS_PER_MIX = 4
    private const val MIN_SONGS = 8
    private const val MAX_SONGS = 50

    /**
     * A mix card.
     *
     * @param subtitle the line under the title; for a mix led by artists it starts with the lead
     *   artist's name, then ", " and the others
     */
    data class Mix(
        val id: String,
        val title: String,
        val subtitle: String,
        val songs: List<Song>,
    ) {
        /** Up to four different covers of the mix's songs, for the card's art. */
        val covers: List<String?> get() = songs.map { it.thumbnailUrl }.distinct().take(4)
    }

    /**
     * Mixes from [records] (newest first, as History keeps them). An artist leads a mix in the
     * order of their plays; each mix needs [MIN_SONGS] different songs. The same records on the
     * same local day give the same mixes.
     */
    fun build(
        records: List<PlayRecord>,
        nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
        hidden: HiddenList = HiddenList.EMPTY,
    ): List<Mix> {
        val plays = hidden.records(records).filter { Wrapped.counts(it) }
        if (plays.isEmpty()) return emptyList()
        val cal = Calendar.getInstance(zone)
        fun dayOf(t: Long): Int {
            cal.timeInMillis = t
            return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
        }
        val today = dayOf(nowMs)
        val byArtist = plays.groupBy { Wrapped.mainArtist(it.artist) }.filterKeys { it.isNotBlank() }
        val ranked = byArtist.entries.sortedByDescending { it.value.size }.map { it.key }
        val daysOf = byArtist.mapValues { (_, p) -> p.mapTo(HashSet()) { dayOf(it.playedAt) } }

        val used = HashSet<String>()
        val out = ArrayList<Mix>()
        for (lead in ranked) {
            if (out.size >= MAX_MIXES) break
            if (lead in used) continue
            val leadDays = daysOf.getValue(lead)
            // Companions: artists not yet in a mix, ranked by the days they share with the lead.
            val companions = ranked.asSequence()
                .filter { it != lead && it !in used }
                .map { it to daysOf.getValue(it).count { d -> d in leadDays } }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .take(ARTISTS_PER_MIX - 1)
                .map { it.first }
                .toList()
            val members = listOf(lead) + companions
            // Songs by play count, the first (newest) record of each standing for the song.
            val songs = members.flatMap { byArtist.getValue(it) }
                .groupBy { it.videoId }.values
                .sortedByDescending { it.size }
                .map { it.first().toSong() }
            if (songs.size < MIN_SONGS) continue
            used += members
            val n = out.size + 1
            out += Mix(
                id = "daily:$n",
                title = Tr.f("Daily Mix {0}", n),
                subtitle = members.joinToString(", "),
                songs = songs.take(MAX_SONGS).shuffled(Random(today * 31 + lead.hashCode())),
            )
        }
        return out
    }
}

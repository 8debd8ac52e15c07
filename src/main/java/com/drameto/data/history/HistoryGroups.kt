/*
 * Sorts plays by time and walks them once, gathering consecutive plays with the same `keyOf` into
 * runs. A run closes at a half-hour gap or a key change, and repeats within one session are
 * skipped. The local `close` shares `current`, `currentKey` and the loop's state, and it must run
 * once more after the loop. The finished groups are then bucketed into days, newest first, by the
 * zone's calendar date of each group's last play.
 */
package com.drameto.data.history

import java.time.Instant
import java.time.ZoneId

/**
 * Builds [HistoryDay]s out of the flat play list, splitting groups at half an hour of silence or
 * where the source changes.
 */
object HistoryGroups {
    /** Silence that starts a new listening session. */
    const val SESSION_GAP_MS = 30 * 60 * 1000L

    /**
     * An empty list gives no days. Days and the groups within each day come out newest first.
     */
    fun build(records: List<PlayRecord>, zone: ZoneId = ZoneId.systemDefault()): List<HistoryDay> {
        // Every close empties the accumulator and drops the key, so a run is always exactly
        // `current`.
        val groups = mutableListOf<HistoryGroup>()
        var current = mutableListOf<PlayRecord>()
        var currentKey: String? = null

        fun close() {
            if (current.isNotEmpty()) {
                // The source comes from the last play and the podcast flag from the first; every
                // play in the run shares the key, so both agree on kind and id.
                groups.add(HistoryGroup(current.last().source, current, current.first().podcast))
            }
            // A fresh list is made rather than calling clear, because the group just added keeps a
            // reference to the old one.
            current = mutableListOf()
            currentKey = null
        }

        // A track counts once per session; duplicates are skipped before the key check so they
        // don't split the current group.
        val seen = HashSet<String?>()
        // `MIN_VALUE` means no play has been seen yet, so the first play never counts as a gap.
        var sessionEnd = Long.MIN_VALUE
        for (play in records.sortedBy { it.playedAt }) {
            // The gap is measured from when listening ended. A play at 0 with 10 minutes listened
            // ends at 600000, so a play at 2400000 is exactly 30 minutes later and starts a new
            // session.
            if (sessionEnd != Long.MIN_VALUE && play.playedAt - sessionEnd >= SESSION_GAP_MS) {
                close()
                // After a gap, a replayed track counts again.
                seen.clear()
            }
            // Negative listen times are clamped, and `maxOf` keeps a long earlier listen from
            // being cut short by a shorter later one.
            sessionEnd = maxOf(sessionEnd, play.playedAt + play.listenedMs.coerceAtLeast(0L))
            // A null id is tracked too, so a second id-less play in the same session is skipped.
            if (seen.add(play.videoId)) {
                val key = keyOf(play)
                if (key != currentKey) {
                    close()
                    currentKey = key
                }
                current.add(play)
            }
        }
        // Flushes the final run.
        close()

        val days = mutableListOf<HistoryDay>()
        // Groups are in ascending time, so reversing gives newest first, and only the last day
        // added can match.
        for (g in groups.asReversed()) {
            // A group that crosses midnight goes under the day of its last play.
            val day = Instant.ofEpochMilli(g.plays.last().playedAt).atZone(zone)
                .toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
            val last = days.lastOrNull()
            if (last != null && last.dayStart == day) {
                days[days.lastIndex] = last.copy(groups = last.groups + g)
            } else {
                days.add(HistoryDay(day, listOf(g)))
            }
        }
        return days
    }

    /**
     * The key consecutive plays must share to stay in one group: podcast or not, plus the source's
     * kind and id (or name), or "loose" for plays without a container.
     */
    private fun keyOf(play: PlayRecord): String {
        val source = play.source
        val where = when {
            // A single-song source keys the same as no source, so such plays chain into one loose
            // group.
            source == null || source.kind == PlaySource.Kind.SONG -> "loose"
            else -> "${source.kind}:${source.id ?: source.name}"
        }
        // The podcast flag keeps loose episodes and loose songs in separate groups.
        return "${play.podcast}|$where"
    }
}

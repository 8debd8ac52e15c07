/*
 * Computes live badges from play records: plays shorter than 30 seconds are dropped, then up to
 * three badges are added in a fixed order: a day streak, a count of newly found artists and one
 * hour milestone per artist. Everything comes from the records, the given time and the time zone,
 * and an empty filtered list gives no badges.
 */
package com.drameto.data.history

import java.util.Calendar
import java.util.TimeZone

/**
 * Badges "en vivo": rachas e hitos que se encienden por umbrales.
 * Función pura: el historial entra, badges salen.
 */
object Streaks {

    sealed class Badge {
        /** Días seguidos escuchando música (2+). */
        data class DayStreak(val days: Int) : Badge()

        /** Artistas descubiertos en la última semana. */
        data class NewArtists(val count: Int) : Badge()

        /** Umbral de horas cruzado con un artista en la última semana. */
        data class ArtistHours(val artist: String, val hours: Int) : Badge()
    }

    /** Umbrales de "Xh con un artista". */
    private val HOURS = listOf(1, 5, 10, 25, 50, 100, 250, 500)

    private const val DAY = 86_400_000L
    private const val COUNTS_MS = 30_000L

    fun badges(records: List<PlayRecord>, nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault()): List<Badge> {
        // Records with a listenedMs of exactly zero are kept together with those of at least 30
        // seconds.
        val plays = records.filter { it.listenedMs >= COUNTS_MS || it.listenedMs == 0L }
        if (plays.isEmpty()) return emptyList()
        val out = mutableListOf<Badge>()

        // 1) Racha de días (hoy cuenta si ya escuchaste hoy)
        val streak = dayStreak(plays, nowMs, zone)
        if (streak >= 2) out += Badge.DayStreak(streak)

        // 2) Artistas nuevos de la última semana (solo con más de 2 semanas de historia)
        val firstSeen = plays
            .mapNotNull { r -> Wrapped.mainArtist(r.artist).takeIf { it.isNotBlank() }?.let { it to r.playedAt } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.min() }
        val historyStart = plays.minOf { it.playedAt }
        // The new-artist badge needs the oldest kept play to be more than 14 days before nowMs.
        if (nowMs - historyStart > DAY * 14) {
            // An artist is new when its earliest play falls in the last 7 days.
            val recentNew = firstSeen.values.count { it >= nowMs - DAY * 7 }
            if (recentNew >= 2) out += Badge.NewArtists(recentNew)
        }

        // 3) Hito de horas: el mayor umbral alcanzado recientemente por artista
        val weekAgo = nowMs - DAY * 7
        val topHours = plays.groupBy { Wrapped.mainArtist(it.artist) }
            .filterKeys { it.isNotBlank() }
            .mapNotNull { (artist, list) -> // 1h = 3.6e6 ms
                val total = list.sumOf { listened(it) }

                val beforeWeek = list.filter { it.playedAt < weekAgo }.sumOf { listened(it) }
                // Cruzaste este hito en la última semana
                val hito = HOURS.lastOrNull { total >= it * (3_600_000L) && beforeWeek < it * (3_600_000L) }
                hito?.let { Badge.ArtistHours(artist, it) }
            }
            .maxByOrNull { it.hours }
        topHours?.let { out += it }

        return out
    }

    fun dayStreak(records: List<PlayRecord>, nowMs: Long,
        zone: TimeZone = TimeZone.getDefault()): Int {
        val cal = Calendar.getInstance(zone)
        // The key is year*1000 + day of year, so day 45 of 2024 becomes 2024045. The one Calendar
        // is reused for every call.
        fun dayOf(t: Long): Int { cal.timeInMillis = t; return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR) }
        val days = records.map { dayOf(it.playedAt) }.toHashSet()
        var streak = 0
        var cursor = nowMs
        if (dayOf(cursor) !in days) cursor -= DAY // hoy aún sin nada no corta la racha
        // The loop steps back 24h at a time and stops at the first day with no play.
        while (dayOf(cursor) in days) { streak++; cursor -= DAY }
        return streak
    }

    private fun listened(r: PlayRecord): Long = Wrapped.listenedMs(r)

}

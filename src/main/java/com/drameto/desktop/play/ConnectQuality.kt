/*
 * Turns a track's quality into a streaming label, or null when no label applies.
 */
package com.drameto.desktop.play

import com.drameto.desktop.Player

/**
 * Connection-quality label for a streaming track; null for downloaded or local tracks, or when the bitrate is unknown.
 */
fun connectQuality(q: Player.Quality?): String? =
    when {
        q == null || q.source == "Downloaded" || q.source == "On this PC" -> null
        q.lossless -> "Lossless"
        else -> when {
            (q.kbps ?: return null) >= 150 -> "High"
            q.kbps >= 96 -> "Normal"
            else -> "Low"
        }
    }

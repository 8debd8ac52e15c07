/*
 * Display text for the stream being played: the sample rate in kHz and a one-line source label.
 */
package com.drameto.desktop.play

import com.drameto.desktop.Player

/** A sample rate in kHz without the unit: 44100 gives "44.1", 48000 gives "48". */
fun khz(rate: Int): String =
    if (rate % 1000 == 0) "${rate / 1000}" else "%.1f".format(java.util.Locale.ROOT, rate / 1000.0)

/**
 * One line naming where the song plays from and how: "YouTube Music · Opus 160 kbps",
 * "Add-on · FLAC 24-bit / 96 kHz". Null when nothing is playing.
 */
fun qualityLabel(q: Player.Quality?): String? {
    q ?: return null
    val detail = when {
        q.lossless -> listOfNotNull(q.codec, q.bits?.let { "$it-bit" }?.let { b -> q.rateHz?.let { "$b / ${khz(it)} kHz" } ?: b })
            .joinToString(" ")
        q.kbps != null -> "${q.codec} ${q.kbps} kbps"
        else -> q.codec
    }
    return listOf(q.source, detail).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
}

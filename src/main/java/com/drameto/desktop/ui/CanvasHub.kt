/*
 * Reference-counts one shared CanvasPlayer. Acquire loads or reuses it. Release pauses it when the
 * count reaches zero and schedules drop on a daemon timer. All three methods lock the object, so
 * timer and caller threads never interleave.
 */
package com.drameto.desktop.ui

/**
 * One shared Canvas player at a time. A card holds a handle while it shows
 * the clip; the player is reused while the same clip is asked for.
 */
object CanvasHub {
    /** The live player and the clip it is loaded with. */
    private var player: CanvasPlayer? = null
    private var playing: String? = null
    private var users = 0
    private var linger: java.util.concurrent.ScheduledFuture<*>? = null

    /** A player for [url] — the one already loaded if it is that clip, else a
     * fresh one, which replaces the old. */
    @Synchronized
    fun acquire(url: String): CanvasPlayer {
        // Cancelling a pending drop keeps a player that is released and then acquired again within
        // the linger time.
        linger?.cancel(false)
        linger = null
        val held = player
        // A different clip disposes the old player and restarts the count, so later releases from
        // the old player's holders are ignored.
        val p = held?.takeIf { playing == url } ?: CanvasPlayer(url).also {
            held?.dispose()
            player = it
            playing = url
            users = 0
            it.start()
        }
        users++
        return p
    }

    /** The last one out pauses the player and disposes of it after
     * [LINGER_MS], unless it is acquired again before then. */
    @Synchronized
    fun release(p: CanvasPlayer) {
        if (p !== player) return
        if (--users > 0) return
        users = 0
        p.paused = true
        linger?.cancel(false)
        linger = timer.schedule({ drop(p) }, LINGER_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun drop(p: CanvasPlayer) {
        // Checked again because the scheduled task may already be running when acquire cancels it
        // or replaces the player.
        if (p !== player || users > 0) return
        p.dispose()
        player = null
        playing = null
        linger = null
    }

    private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "canvas-linger").apply { isDaemon = true }
    }

    private const val LINGER_MS = 60_000L
}

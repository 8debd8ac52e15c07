/*
 * Keeps the play queue across launches and in step with the account. start puts back the newest
 * stored queue, then runs three coroutines on one scope: a five-second save loop, a follower for
 * account queues that acts only while nothing plays or is about to, and a save-and-settle step
 * each time playback stops. followOtherDevices turns events from other devices into delayed
 * account syncs. The volatile fields restored and last are shared by these coroutines. putBack is
 * the only route into the player and refuses while a Together room is open.
 */
package com.drameto.desktop.play

import com.drameto.data.connect.KlangConnect
import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.account.DesktopAccountSync
import com.drameto.playback.QueueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Ricorda la coda fra un avvio e l'altro e le sta dietro quando cambia su altri dispositivi.
 * La coda si rimette da ferma; la fa ripartire solo chi preme play.
 */
object QueueMemory {

    private const val SAVE_EVERY_MS = 5_000L
    /**
     * The waits run one after the other, so a settle elsewhere triggers a sync after 5 s and again
     * 15 s later, 20 s after the event.
     */
    private val PULL_AFTER_MS = listOf(5_000L, 15_000L)
    private const val CHANGED_PULL_MS = 500L
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the other loops on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** L'ultima coda salvata rimessa nel giocatore. */
    @Volatile private var restored: QueueStore.Saved? = null

    /** L'ultima coda salvata, per non salvare di nuovo finché non si sposta qualcosa. */
    @Volatile private var last: QueueStore.Saved? = null

    /**
     * Rimette l'ultima coda salvata, la salva a intervalli e quando la riproduzione si ferma,
     * e segue la coda che arriva dall'account.
     */
    fun start() {
        QueueStore.newest()?.let(::putBack)
        scope.launch { // salva ogni SAVE_EVERY_MS
            while (true) {
                delay(SAVE_EVERY_MS)
                // runCatching keeps the loop alive when a save throws.
                runCatching { saveNow() }
            }
        }
        scope.launch {
            QueueStore.fromAccount.collect { remote ->
                val saved = remote ?: return@collect
                // A queue from the account is ignored while this device plays or is about to, so
                // it never replaces what the listener is hearing.
                if (Player.playing.value || Player.wantsToPlay) return@collect
                if (QueueStore.takesOver(QueueStore.load(), saved)) putBack(saved)
            }
        }
        scope.launch { // quando la riproduzione si ferma, salva subito e assesta lo store
            // drop(1) skips the value delivered on subscription, so only real changes in playback
            // state trigger a save.
            Player.playing.drop(1).collect { playing ->
                if (playing) return@collect
                runCatching { saveNow() }
                QueueStore.settle()
            }
        }
    }

    /**
     * Quando un altro dispositivo si assesta o cambia qualcosa, chiede una sincronizzazione
     * dell'account.
     */
    fun followOtherDevices() {
        scope.launch {
            // collectLatest cancels pending waits when a new event arrives, so a burst of events
            // restarts the 5 s and 15 s schedule.
            KlangConnect.settledElsewhere.collectLatest {
                PULL_AFTER_MS.forEach { wait ->
                    delay(wait)
                    if (DesktopAccountSync.isStarted) DesktopAccountSync.current.syncSoon()
                }
            }
        }
        scope.launch {
            KlangConnect.changedElsewhere.collectLatest {
                delay(CHANGED_PULL_MS)
                if (DesktopAccountSync.isStarted) DesktopAccountSync.current.syncSoon()
            }
        }
    }

    /** Rimette una coda salvata nel giocatore; true se il giocatore l'ha presa. */
    private fun putBack(saved: QueueStore.Saved, force: Boolean = false): Boolean {
        if (Together.room.value != null) return false
        val sources = saved.sources
        // Sources are paired by index; a missing or shorter list leaves those songs with a null
        // source.
        val songs = saved.songs.mapIndexed { i, ref -> ref.toSong().copy(playSource = sources?.getOrNull(i)) }
        if (songs.isEmpty()) return false
        // An out-of-range index is clamped: with 5 songs, a saved index of 7 becomes 4.
        val index = saved.index.coerceIn(songs.indices)
        val shuffle = saved.shuffle
        // With no engine and no pending play, the queue is restored quietly and always counts as
        // taken. Otherwise replacePausedQueue decides and reports whether it accepted the queue.
        val taken = if (!force && !Player.hasEngine() && !Player.wantsToPlay) {
            Player.restoreQueue(songs, saved.tiers, index, saved.positionMs, shuffle, repeatOf(saved.repeat))
            true
        } else Player.replacePausedQueue(
            songs, saved.tiers, index, saved.positionMs, shuffle, repeatOf(saved.repeat), force,
        )
        if (taken) restored = saved
        return taken
    }

    /** La coda attuale da salvare, o null se è vuota o si è in una stanza Together. */
    fun currentPlace(): QueueStore.Saved? {
        val current = PlayQueue.entries.value
        if (current.isEmpty() || Together.room.value != null) return null
        return QueueStore.Saved(
            songs = current.map { SongRef.of(it.song) },
            index = PlayQueue.index.value.coerceIn(current.indices),
            positionMs = Player.positionMs(),
            tiers = current.map { it.tier }.takeIf { tiers -> tiers.any { it != QueueTier.CONTEXT } },
            shuffle = PlayQueue.shuffle.value,
            repeat = when (PlayQueue.repeat.value) {
                // These codes must match repeatOf, which reads them back.
                Player.Repeat.OFF -> 0
                Player.Repeat.ONE -> 1
                Player.Repeat.ALL -> 2
            },
            sources = current.map { it.source }.takeIf { it.any { source -> source != null } },
        ).withCurrentLength(Player.durationMs())
    }

    /** Rimette la coda salvata, firmata con l'ora attuale, e la fa partire. */
    fun playPlace(saved: QueueStore.Saved) {
        val cloned = saved.copy(savedAt = System.currentTimeMillis())
        if (!putBack(cloned, force = true)) return
        Player.toggle()
    }

    /** Salva la coda attuale, se c'è ed è cambiata dall'ultimo salvataggio. */
    fun saveNow() {
        val current = currentPlace() ?: return
        // The comparison includes positionMs, so a moving playback position alone still counts as
        // a change.
        if (current == last) return
        last = current
        // Se è ancora la stessa coda rimessa (stesse canzoni e posto, la posizione non conta),
        // tiene il suo savedAt; altrimenti salva con savedAt a 0.
        val prior = restored?.takeIf { QueueStore.samePlace(it, current) }
        QueueStore.save(current.copy(savedAt = prior?.savedAt ?: 0))
    }

    /** Modalità di ripetizione salvata (0 spenta, 1 un brano, 2 tutti) nel valore del giocatore. */
    private fun repeatOf(media3: Int): Player.Repeat = when (media3) {
        // Any unknown code falls back to OFF.
        1 -> Player.Repeat.ONE
        2 -> Player.Repeat.ALL
        else -> Player.Repeat.OFF
    }
}

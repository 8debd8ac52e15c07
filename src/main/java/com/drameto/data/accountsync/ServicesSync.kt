/*
 * Combines per-service sync slots, four built-in ones plus any registered at runtime, into one
 * Mirror named by NAME. Each slot supplies an export, a restore and a change flow. The mirror's
 * export keeps only slots whose export succeeds and returns non-null, keyed by slot key, and its
 * restore routes values back to slots by the same key. The slot list is read when mirror or
 * changes is called, so a slot registered afterwards is not seen by a mirror or flow already
 * built.
 */
package com.drameto.data.accountsync

import com.drameto.data.account.AccountStore
import com.drameto.data.lastfm.LastFm
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.subsonic.Subsonic
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** Merges the service slots into one sync side (registry = [slots]). */
object ServicesSync {
    const val NAME = "services"

    /**
     * Only read or changed inside the synchronized register and slots, so registration and listing
     * do not interleave.
     */
    private val extra = mutableListOf<ServiceSlot>()

    /** Register a sync slot in addition to the built-ins. Idempotent by key. */
    @Synchronized
    fun register(slot: ServiceSlot) {
        // Removing by key first keeps one registered slot per key; registering "x" twice leaves
        // only the second.
        extra.removeAll { it.key == slot.key }
        extra += slot
    }

    /** The built-in slots over each service's plain-data hook. */
    fun coreSlots(): List<ServiceSlot> = listOf(
        ServiceSlot("youtube", { AccountStore.syncExport() }, { AccountStore.syncRestore(it) }, AccountStore.accounts),
        ServiceSlot("lastfm", { LastFm.syncExport() }, { LastFm.syncRestore(it) }, LastFm.account),
        ServiceSlot("listenbrainz", { ListenBrainz.syncExport() }, { ListenBrainz.syncRestore(it) }, ListenBrainz.account),
        ServiceSlot("subsonic", { Subsonic.syncExport() }, { Subsonic.syncRestore(it) }, Subsonic.server),
    )

    /** All slots — built-ins plus anything [register]ed. */
    @Synchronized
    fun slots(): List<ServiceSlot> = coreSlots() + extra

    /** Local change signal — fires whenever any slot's change flow emits. */
    fun changes(slots: List<ServiceSlot> = ServicesSync.slots()): Flow<Unit> =
        merge(*slots.map { it.changes.map { Unit } }.toTypedArray())

    /** Build this domain's [Mirror] over the given slots (defaults to the registry). */
    fun mirror(dir: File, slots: List<ServiceSlot> = ServicesSync.slots()) = Mirror(
        name = NAME,
        baseline = MirrorBaseline(File(dir, "services.json")),
        snapshot = { slots.mapNotNull { s -> runCatching { s.export() }.getOrNull()?.let { s.key to it } }.toMap() },
        apply = { ups, dels ->
            slots.forEach { s ->
                when {
                    // An update wins over a deletion when a key appears in both.
                    s.key in ups -> s.restore(ups.getValue(s.key))
                    // Deletion is signalled by restoring null; slots in neither map are left
                    // untouched.
                    s.key in dels -> s.restore(null)
                }
            }
        },
    )
}

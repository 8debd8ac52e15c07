/*
 * Lists audio mixers that can open a source data line, keeping the raw mixer infos cached beside
 * the published list of names. refresh rebuilds both the cache and the flow, while mixerFor
 * resolves a saved name against the cache and enumerates again only on a miss, updating the cache
 * but not the flow.
 */
package com.drameto.desktop.play

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which output devices exist, as a flow.
 *
 * Enumerating mixers is slow, so the list is re-read only through [refresh] and
 * [devices] is republished only when the device set actually changes.
 */
object Outputs {
    /**
     * Only the name is carried, so list equality in refresh compares names alone.
     */
    data class Device(val name: String)

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()

    @Volatile
    private var infos: List<Mixer.Info> = emptyList()

    /** Source of truth for which devices are playable, reroutable in tests. */
    internal val systemLister: () -> List<Pair<Mixer.Info, Boolean>> = {
        AudioSystem.getMixerInfo().map { info ->
            val plays = try {
                // A null format asks whether any source line at all is supported; a mixer that
                // throws here is counted as not playing.
                AudioSystem.getMixer(info).isLineSupported(DataLine.Info(SourceDataLine::class.java, null))
            } catch (_: Throwable) { false }
            info to plays
        }
    }
    @Volatile
    internal var lister: () -> List<Pair<Mixer.Info, Boolean>> = systemLister

    private fun playable(): List<Mixer.Info> {
        // A throwing lister yields an empty list, so refresh publishes no devices rather than
        // failing.
        val all = try { lister() } catch (_: Throwable) { emptyList() }
        // The first mixer with this description suffix is dropped by the filter below, together
        // with port mixers and the driver name excluded there.
        val primary = all.firstOrNull { it.first.description.endsWith("DirectSound Playback") }?.first
        return all
            .filter { (info, plays) ->
                plays && info != primary &&
                    !info.name.startsWith("Port ") && info.name != "Primary Sound Driver"
            }
            .map { it.first }
            .distinctBy { it.name }
    }

    /**
     * Re-enumerate and republish. Call off the UI thread. Leaves [devices] untouched
     * (so nothing recomposes) when nothing changed.
     */
    fun refresh() {
        val found = playable()
        // The cache is replaced before publishing, so a mixerFor call made after devices changes
        // sees the same set.
        infos = found
        val list = found.map { Device(it.name) }
        if (list != _devices.value) _devices.value = list
    }

    /** The Mixer.Info behind a saved output name. Answers from the published list when it can. */
    fun mixerFor(name: String?): Mixer.Info? {
        if (name == null) return null
        infos.firstOrNull { it.name == name }?.let { return it }
        // On a miss, such as a device attached since the last refresh, this enumerates again;
        // devices is not republished here and may lag until the next refresh.
        val fresh = playable()
        infos = fresh
        return fresh.firstOrNull { it.name == name }
    }
}

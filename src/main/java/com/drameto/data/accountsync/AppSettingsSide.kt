/*
 * Presents app settings to sync as a flat path-to-value map and writes incoming shared values back
 * into AppSettings. A synced value that does not read back unchanged after applying is stored with
 * the local reading. current() then keeps reporting the synced value until the local one changes.
 * Both methods synchronize on this object.
 */
package com.drameto.data.accountsync

import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.SettingsState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Bridges AppSettings to the sync engine as a SettingsSide. */
object AppSettingsSide : SettingsSide {
    // Synced-but-unreadable settings. Apply can't write these,
    // so instead of oscillating we absorb the value and report it as current, letting the push
    // scan upload it — other devices still receive this platform's setting.
    private val unreadable = HashMap<String, Pair<JsonElement, JsonElement>>() // path → (synced, local)

    /**
     * Encodes the live settings state as a JSON object, which SharedSettings.flatten turns into
     * path-keyed values.
     */
    private fun state(): JsonObject = AppSettings.json.encodeToJsonElement(SettingsState.serializer(), AppSettings.state.value).jsonObject

    @Synchronized
    override fun current(): Map<String, JsonElement> {
        val now = SharedSettings.flatten(state())
        unreadable.entries.removeAll { (k, v) -> now[k] != v.second } // user changed it locally → resume syncing it
        // The plus operator lets absorbed synced values override what was read locally for the
        // same path.
        return now + unreadable.mapValues { it.value.first }
    }

    @Synchronized
    override fun applySharedFromSync(values: Map<String, JsonElement>) {
        val shared = values.filterKeys { it in SharedSettings.SHARED }
        if (shared.isEmpty()) return
        val applied = AppSettings.applySharedFromSync(shared)
        val now = SharedSettings.flatten(state())
        for ((path, v) in shared) {
            // A path absent from the read-back is neither absorbed nor cleared.
            val read = now[path] ?: continue
            if (path in applied && read == v) unreadable.remove(path)
            else unreadable[path] = v to read
        }
    }
}

/*
 * Connects account sync to the settings screen, reading and writing shared settings as JSON
 * values.
 */
package com.drameto.data.accountsync

import kotlinx.serialization.json.JsonElement

/** The settings-UI bridge: the current shared settings, and applying merged values
 *  back into Settings. */
interface SettingsSide {
    /**
     * Snapshot of shared settings keyed by setting name.
     */
    fun current(): Map<String, JsonElement>
    /** Apply merged shared values into Settings. */
    fun applySharedFromSync(values: Map<String, JsonElement>)
}

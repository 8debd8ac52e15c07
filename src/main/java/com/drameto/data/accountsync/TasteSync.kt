/*
 * Holds the adapter name and a volatile, nullable TasteSignals slot.
 */
package com.drameto.data.accountsync

/** Global handle to the live taste adapter. */
object TasteSync {
    const val NAME = "taste"
    @Volatile var active: TasteSignals? = null
}

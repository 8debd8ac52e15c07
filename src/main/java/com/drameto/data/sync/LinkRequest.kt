/*
 * Keeps a pending link request's shared key behind a lock, so the key is usable while the request
 * is live and wiped once it is discarded.
 */
package com.drameto.data.sync

/**
 * A pending link request: the other device's name, the check words, and (held here,
 * never rendered) the shared key.
 */
class LinkRequest(
    val linkId: String,
    val deviceName: String,
    val words: List<String>,
    internal val shared: ByteArray,
) {
    /** True once discarded: the request can no longer be used. */
    @Volatile
    var spent: Boolean = false
        private set

    /** Marks this request spent and zeroizes [shared]. */
    fun discard() = synchronized(this) {
        // Both discard and use lock this object, so the key cannot be zeroed while a block is
        // reading it.
        spent = true
        shared.fill(0)
    }

    /** Runs [block] against the key, unless this request is already spent. */
    internal fun <T> use(block: (ByteArray) -> T): T = synchronized(this) {
        // After discard, use throws IllegalStateException instead of running block on the zeroed
        // key.
        check(!spent) {
            "this link request was already approved or discarded"
        }
        block(shared)
    }

    override fun toString() = "LinkRequest(deviceName=$deviceName, secrets=redacted)"
}

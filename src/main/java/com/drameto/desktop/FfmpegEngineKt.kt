/*
 * Helpers that classify playback addresses and keep query strings out of displayed or logged text.
 * relayFirst combines the web test with Relay's ownership and sealed-file checks to decide whether
 * a source is routed through the relay.
 */
package com.drameto.desktop

// Strip a source's query for display and logs; the query may carry tokens.
fun redactAddress(address: String): String = address.substringBefore('?')

// http(s) addresses that are not owned by the relay.
fun isWeb(address: String): Boolean {
    // Lowercasing only affects the scheme test; Relay.owns still receives the original address.
    val l = address.lowercase()
    return (l.startsWith("http://") || l.startsWith("https://")) && !com.drameto.desktop.Relay.owns(address)
}

// Whether this source goes through the relay: web sources when not live (when live, only https),
// and sealed files.
fun relayFirst(address: String, live: Boolean): Boolean =
    (isWeb(address) && (!live || address.startsWith("https://", ignoreCase = true))) ||
        com.drameto.desktop.Relay.sealedFile(address) != null

// Redact a log line before it can be persisted or shown: the address is replaced by its query-less form.
fun redact(text: String?, address: String): String? {
    if (text == null) return null
    val route = redactAddress(address)
    val swapped = text.replace(address, route)
    // Also drop any other query appended to the query-less address.
    return if (route != address) swapped.replace(Regex(Regex.escape(route) + "\\?\\S*"), route) else swapped
}

/*
 * Holds compile-time constants for the debug flag, version identifiers, third-party credentials
 * and the default relay endpoint; the compiler inlines each one wherever it is read.
 */
package com.drameto.core

/**
 * Build-time constants.
 */
object BuildConfig {
    /**
     * Since this is const, a change takes effect only after recompiling code that reads it.
     */
    const val DEBUG: Boolean = false
    const val VERSION_NAME: String = "1.6.28"
    const val VERSION_CODE: Int = 95

    /** Last.fm / Discord RPC keys; empty when not configured. */
    const val LASTFM_API_KEY: String = ""
    const val LASTFM_API_SECRET: String = ""
    const val DISCORD_APP_ID: String = ""
    /** Default Klang Connect relay endpoint. */
    const val KLANG_CONNECT_URL: String = "wss://connect.relay.example/v1/connect"
}

/*
 * Serializable server session: access token with its expiry, refresh token and device id.
 */
package com.drameto.data.sync

import kotlinx.serialization.Serializable

/** Сессия на сервере. toString не выводит токены. */
@Serializable
data class Session(
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val deviceId: String,
) {
    /**
     * Replaces only the generated toString; equals, hashCode and copy still use the tokens.
     */
    override fun toString() = "Session(deviceId=$deviceId, tokens=redacted)"
}

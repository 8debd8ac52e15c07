/*
 * Holds persisted sync state as an immutable record, so every change produces a new copy through
 * `copy`.
 */
package com.drameto.data.sync

import kotlinx.serialization.Serializable

/**
 * Persisted sync state. JSON via kotlinx-serialization; binary fields as base64-URL
 * strings ([Base64UrlBytes]). `toString` redacts (no session/key bytes).
 */
@Serializable
data class Stored(
    val email: String,
    val deviceId: String,
    val session: Session,
    @Serializable(with = Base64UrlBytes::class) val libraryKey: ByteArray,
    @Serializable(with = Base64UrlBytes::class) val kemPrivate: ByteArray? = null,
    val keyGen: Int = 0,
    val highestGen: Int = 0,
    // Multi-key ring.
    @Serializable(with = Base64UrlBytes::class) val keyring: ByteArray? = null,
    val rosterN: Long = 0,
    @Serializable(with = Base64UrlBytes::class) val rosterDigest: ByteArray? = null,
    val removed: List<String> = emptyList(),
    // Pending key rotation, if any.
    val pending: PendingRotation? = null,
) {
    /**
     * Takes `deviceId` from the incoming session, so the stored device id always matches the
     * session, while keys, generations and roster fields carry over unchanged.
     */
    fun withSession(session: Session) = copy(deviceId = session.deviceId, session = session)
    /**
     * Prints only `deviceId` and `keyGen`, leaving out email, session and every byte array.
     */
    override fun toString() = "Stored($deviceId, gen $keyGen)"
}

/*
 * Access tokens for one last call made with a session that is being dropped (removing a device
 * with its own session). There is no refresh.
 */
package com.drameto.data.sync

/** Authenticates as [session] for a single call. */
class OnceTokens(private val session: Session) : AuthTokens {
    override suspend fun accessToken(): String = session.accessToken

    override suspend fun refreshAfterUnauthorized(): String = throw ApiError.Unauthorized()
}

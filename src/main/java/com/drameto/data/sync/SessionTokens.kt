/*
 * Access tokens fixed to one session, for calls made as a just-created device before its session
 * is kept. There is no refresh: a 401 is the caller's answer.
 */
package com.drameto.data.sync

/** Authenticates as [session] only. */
class SessionTokens(private val session: Session) : AuthTokens {
    override suspend fun accessToken(): String = session.accessToken

    override suspend fun refreshAfterUnauthorized(): String = throw ApiError.Unauthorized()
}

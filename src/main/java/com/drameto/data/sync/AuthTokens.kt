package com.drameto.data.sync

/** The access token source the sync client authenticates with. */
interface AuthTokens {
    /** A valid access token. */
    suspend fun accessToken(): String

    /** A new access token after a 401. */
    suspend fun refreshAfterUnauthorized(): String
}

/*
 * Gives sync failures a closed set of IOException subclasses, some carrying data a caller can act
 * on: a retry delay, quota figures, a cursor or a code. RecordsChanged extends Conflict with its
 * code fixed to "records_changed", so a handler that matches Conflict also catches it.
 */
package com.drameto.data.sync

import java.io.IOException

/** Typed sync API errors. All subclasses of [IOException]. */
sealed class ApiError(message: String, cause: Throwable? = null) :
    IOException(message, cause) {
    class Unauthorized : ApiError("unauthorized")
    class NotFound : ApiError("not_found")
    class TooManyDevices : ApiError("too_many_devices")
    class BadRequest : ApiError("bad_request")

    /** A conflict, identified by its error code. */
    open class Conflict(val code: String) : ApiError("conflict: $code")

    /** The account's quota is used up: [used] of [limit]. */
    class QuotaExceeded(val used: Long, val limit: Long) :
        ApiError("quota_exceeded: $used of $limit")

    /** A conflict because records changed, carrying the server's [cursor]. */
    class RecordsChanged(val cursor: Long) : Conflict("records_changed")

    /**
     * retryAfterSeconds is only carried and shown in the message; nothing here waits.
     */
    class RateLimited(val retryAfterSeconds: Long) :
        ApiError("rate_limited, retry after $retryAfterSeconds s")

    class Expired : ApiError("expired")

    class WrongKey : ApiError("wrong_key")

    /** Backend unavailable, with its error code. */
    class Unavailable(val code: String) : ApiError("unavailable: $code")

    class Server(val status: Int) : ApiError("server error $status")
    /**
     * The underlying failure is kept as the cause.
     */
    class Network(cause: Throwable) : ApiError("network error", cause)
}

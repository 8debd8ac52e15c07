/*
 * Fixed set of stream-resolve failure reasons; each description becomes the message of the
 * exception that carries it.
 */
package com.drameto.data.addons

/** The closed, typed reasons a stream resolve can fail — never a free-form string. */
enum class AddonStreamError(val description: String) {
    NO_STREAM("source could not resolve this recording"),
    ENCRYPTED("encrypted audio is not supported"),
    INVALID_URL("missing or invalid HTTPS audio URL"),
    UNSUPPORTED_CODEC("missing or unsupported audio codec")
}

/*
 * Serializable enum of the three stored stages of the Welcome screen.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * Where the first-run Welcome screen stands.
 */
@Serializable
enum class WelcomeState {
    UNDECIDED,
    DUE,
    SEEN,
}

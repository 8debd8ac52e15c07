/*
 * How the dock leaves and returns. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The dock's motion when it gets out of the way. */
@Serializable
enum class DockMotion {
    MINIMIZE,
}

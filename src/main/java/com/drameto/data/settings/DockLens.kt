/*
 * How the selection lens of the dock moves between tabs. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The dock's selection lens: stretching across the tabs it passes, or gliding between them. */
@Serializable
enum class DockLens {
    STRETCH,
    GLIDE,
}

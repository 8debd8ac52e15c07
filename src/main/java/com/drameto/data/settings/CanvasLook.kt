/*
 * How a Canvas clip is presented on the full-screen cover. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The Canvas clip's presentation: blurred into a tint of the cover. */
@Serializable
enum class CanvasLook {
    TINT,
}

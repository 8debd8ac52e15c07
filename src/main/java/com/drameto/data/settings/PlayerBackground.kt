/*
 * Five player background styles, each with a label, stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerBackground(val label: String) {
    BLUR("Cover blur"),
    MESH("Mesh"),
    GRADIENT("Gradient"),
    ECHO_GLOW("Echo glow"),
    AMOLED("AMOLED black"),
}

/*
 * Five player motion options, each a label plus a summary of how it moves; stored by constant
 * name, so renames break saved choices.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerMotion(val label: String, val summary: String) {
    SPRING("Spring", "Rises quickly and settles with a hint of give"),
    SMOOTH("Smooth", "One slow, even glide with no bounce"),
    BOUNCY("Bouncy", "Overshoots the top a little and bounces into place"),
    SNAPPY("Snappy", "Up and down in a blink"),
    ECHO("Echo", "A soft spring that settles without bouncing"),
}

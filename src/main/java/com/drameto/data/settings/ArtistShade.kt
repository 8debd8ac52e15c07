/*
 * Lists the two strengths of artist-page tinting, each with a short label and a one-line summary
 * for display.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** How strongly the artist page is tinted with the colour of the artist photo. */
@Serializable
enum class ArtistShade(val label: String, val summary: String) {
    LIGHT("Light", "A soft wash of the photo's colour over the whole page"),
    DARK("Dark", "A deep shade of the photo's colour, close to black"),
    ;
}

/*
 * Sorts Secret values with the highest version first by swapping the compared arguments.
 */
package com.drameto.data.spotify

private class SecretVersionDescending : Comparator<SpotifyWebPlayer.Secret> {
    override fun compare(
        a: SpotifyWebPlayer.Secret,
        b: SpotifyWebPlayer.Secret,
    ): Int = compareValues(b.version, a.version)
}

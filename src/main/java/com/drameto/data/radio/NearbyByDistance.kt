/*
 * Orders Radio.Nearby entries by distanceKm in ascending order, for sorting nearby results.
 */
package com.drameto.data.radio

/** Puts nearer stations first. */
private object NearbyByDistance : Comparator<Radio.Nearby> {
    override fun compare(a: Radio.Nearby, b: Radio.Nearby): Int =
        compareValues(a.distanceKm, b.distanceKm)
}

/*
 * Builds a stations search URL around a point and returns the raw JSON text, leaving parsing to
 * the caller.
 */
package com.drameto.data.radio

/** Reads the JSON of stations near the given point. */
private object NearbyBody {
    suspend fun run(lat: Double, lon: Double, km: Int): String =
        Radio.get(
            Radio.url("json/stations/search") {
                addQueryParameter("geo_lat", lat.toString())
                addQueryParameter("geo_long", lon.toString())
                // The radius arrives in kilometres and is sent in metres, so 25 becomes 25000.
                addQueryParameter("geo_distance", (km * 1000).toString())
                addQueryParameter("has_geo_info", "true")
                addQueryParameter("hidebroken", "true")
                addQueryParameter("order", "clickcount")
                addQueryParameter("reverse", "true")
                addQueryParameter("limit", "100")
            },
        )
}

/*
 * Requests json/url for the station's uuid and returns the response body text.
 */
package com.drameto.data.radio

/** Calls the station's url endpoint, which counts the click. */
internal object PlayedUrl {
    suspend fun run(station: Radio.Station): String =
        Radio.get(Radio.url("json/url/" + station.uuid))
}

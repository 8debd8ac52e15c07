/*
 * Fetches one list URL's body, then parses it into Radio.Station objects.
 */
package com.drameto.data.radio

import okhttp3.HttpUrl

/** Reads one list endpoint and parses it. */
private object ListFetch {
    fun run(url: HttpUrl): List<Radio.Station> = Radio.parse(Radio.get(url))
}

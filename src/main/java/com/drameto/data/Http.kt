/*
 * The app's one shared OkHttp client and the browser User-Agent the web-facing callers send.
 * Every other client in the app is derived from this one with newBuilder(), so they share its
 * dispatcher and connection pool unless they ask for their own.
 */
package com.drameto.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Shared HTTP plumbing. */
object Http {
    /** A current desktop Chrome on Windows, which is what the app presents itself as. */
    const val userAgent =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/141.0.0.0 Safari/537.36"

    /**
     * The shared client. A request that carries no User-Agent of its own gets [userAgent], so
     * every caller looks like the same browser unless it says otherwise.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(
                    if (request.header("User-Agent") != null) request
                    else request.newBuilder().header("User-Agent", userAgent).build()
                )
            }
            .build()
    }
}

/*
 * The InnerTube clients the app asks for player answers as. Each one names itself in the request
 * context (clientName, clientVersion, the numeric id sent as X-YouTube-Client-Name) and sends its
 * own User-Agent; the web clients talk to their own site, the app clients to www.youtube.com.
 */
package com.drameto.data.innertube

/**
 * A client identity for `player` requests. Different clients are answered with different
 * formats: the VR and iOS clients with plain stream urls, VISIONOS with high adaptive video,
 * WEB_REMIX (YouTube Music on the web) with the music loudness figures.
 */
enum class PlayerClient(
    val clientName: String,
    val clientVersion: String,
    val clientId: Int,
    val userAgent: String,
    /** True when the client belongs to music.youtube.com rather than www.youtube.com. */
    val music: Boolean = false,
    val osName: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null,
    val androidSdkVersion: Int? = null,
) {
    ANDROID_VR(
        "ANDROID_VR", "1.60.19", 28,
        "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
        osName = "Android", osVersion = "12L", deviceModel = "Quest 3", androidSdkVersion = 32,
    ),
    WEB_REMIX(
        "WEB_REMIX", "1.20251201.01.00", 67,
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36",
        music = true,
    ),
    VISIONOS(
        "VISIONOS", "0.1", 101,
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15",
        osName = "visionOS", osVersion = "1.3.21O771", deviceModel = "RealityDevice14,1",
    ),
    IOS(
        "IOS", "20.10.4", 5,
        "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)",
        osName = "iPhone", osVersion = "18.3.2.22D82", deviceModel = "iPhone16,2",
    ),
    ANDROID(
        "ANDROID", "20.10.38", 3,
        "com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip",
        osName = "Android", osVersion = "14", androidSdkVersion = 34,
    ),
}

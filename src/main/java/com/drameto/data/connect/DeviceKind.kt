package com.drameto.data.connect

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What kind of device this is. */
@Serializable
enum class DeviceKind { @SerialName("phone") PHONE, @SerialName("pc") PC, @SerialName("tv") TV }

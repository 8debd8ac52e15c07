/*
 * Holds one serializable interface flag, transcribeTip, which defaults to false when absent from
 * input.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
class InterfaceSettings(
    val transcribeTip: Boolean = false
)

/*
 * Serializable member record, where a missing host field decodes as false.
 */
package com.drameto.data.together

import kotlinx.serialization.Serializable

@Serializable
data class Member(val id: String, val name: String, val host: Boolean = false)

/*
 * Declares an empty serializable class that holds no settings fields.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * With no properties, any encoding of it carries no fields.
 */
@Serializable
class InterfaceSettings

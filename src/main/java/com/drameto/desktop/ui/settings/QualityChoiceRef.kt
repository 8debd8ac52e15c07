/*
 * Exposes qualityChoice internally as a function value from AudioQuality to String.
 */
package com.drameto.desktop.ui.settings

import com.drameto.data.settings.AudioQuality

internal val qualityChoiceRef: (AudioQuality) -> String = ::qualityChoice

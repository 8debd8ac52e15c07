/*
 * Holds a file-private function reference to qualityChoice for AudioQuality labels.
 */
package com.drameto.desktop.ui.settings

import com.drameto.data.settings.AudioQuality

private val qualityChoiceRefAlt: (AudioQuality) -> String = ::qualityChoice

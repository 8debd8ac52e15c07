/*
 * Maps each shuffle mode to its successor through an exhaustive when, so every mode needs a next
 * step.
 */
package com.drameto.playback

/**
 * Tap steps OFF → ON → SMART → OFF. SMART is skipped when [smartAvailable] is false.
 */
fun ShuffleMode.next(smartAvailable: Boolean): ShuffleMode = when (this) {
    ShuffleMode.OFF -> ShuffleMode.ON
    ShuffleMode.ON -> if (smartAvailable) ShuffleMode.SMART else ShuffleMode.OFF
    ShuffleMode.SMART -> ShuffleMode.OFF
}

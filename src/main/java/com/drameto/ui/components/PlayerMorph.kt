package com.drameto.ui.components

/**
 * Dismiss offset of the mini player; always 0.
 */
object PlayerMorph { val miniDismiss: Float get() = 0f }

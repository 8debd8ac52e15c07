/*
 * Key filter that lets player shortcuts act once per press, because key-up events are rejected
 * before playerKey is called.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Passes KeyDown events to [playerKey]; returns true when it handled the key.
 */
internal object PlayerKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean = e.type == KeyEventType.KeyDown && playerKey(e)
}

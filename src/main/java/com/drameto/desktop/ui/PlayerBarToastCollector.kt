/*
 * A FlowCollector that can be handed to collect so that every emitted string becomes a toast.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

/** Shows each collected playback error as a toast. */
internal object PlayerBarToastCollector : FlowCollector<String> {

    override suspend fun emit(value: String) {
        Toasts.show(value)
    }
}

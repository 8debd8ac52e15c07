/*
 * Lets any flow of strings be collected straight into toasts, one toast per emitted value.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that shows each emitted [String] as a toast via [Toasts.show].
 */
internal object ToastCollector : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toasts.show(value)
    }
}

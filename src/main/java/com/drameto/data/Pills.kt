/*
 * Sends short status pills to whoever collects a shared flow. When nobody collects, or `tryEmit`
 * fails, it shows a Toast on the main thread instead, but only if a context was given. The three
 * kind helpers and `withAction` all funnel into `post`.
 */
package com.drameto.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.drameto.i18n.Tr
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Short status messages shown as pills. When nobody is collecting [posted], a pill posted with a context
 * is shown as a Toast instead.
 */
object Pills {
    enum class Kind { DONE, INFO, ERROR }

    class Pill(val text: String, val kind: Kind, val action: String? = null, val onAction: (() -> Unit)? = null)

    /**
     * The flow has no replay, so a pill emitted with no collector is lost; that is why `post`
     * checks `subscriptionCount` first. The 8 extra slots let `tryEmit` succeed without
     * suspending.
     */
    private val _posted = MutableSharedFlow<Pill>(extraBufferCapacity = 8)
    val posted: SharedFlow<Pill> = _posted.asSharedFlow()

    fun done(text: String, context: Context? = null) = post(Pill(text, Kind.DONE), context)

    fun info(text: String, context: Context? = null) = post(Pill(text, Kind.INFO), context)

    fun error(text: String, context: Context? = null) = post(Pill(text, Kind.ERROR), context)

    /** A pill with an [action] button that runs [onAction]. */
    fun withAction(text: String, action: String, kind: Kind = Kind.DONE, onAction: () -> Unit) {
        /**
         * No context is passed, so this pill is dropped when nobody collects it.
         */
        post(Pill(text, kind, action, onAction), null)
    }

    private fun post(pill: Pill, context: Context?) {
        if (_posted.subscriptionCount.value > 0 && _posted.tryEmit(pill)) return
        if (context != null) {
            val app = context.applicationContext ?: return
            val show = { Toast.makeText(app, Tr.t(pill.text), Toast.LENGTH_SHORT).show() }
            if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
        }
    }
}
